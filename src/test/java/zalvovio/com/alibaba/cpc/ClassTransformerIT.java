/*
 * Launches a child JVM with the agent attached. A TOML file configures the agent to sample
 * execution with JFR, trace resource lookups and dump rewritten classes into the temp directory.
 * Once the child exits with status zero, the test checks that the rewritten class file was dumped
 * and that some profile holds a GetResourcesEvent.
 */
package zalvovio.com.alibaba.cpc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvovio.com.alibaba.cpc.ChildJvm.path;

class ClassTransformerIT {

    @TempDir
    Path dir;

    @Test
    void getResourcesCallsAreRecordedAndTheRewrittenClassIsDumped() throws Exception {
        Path toml = dir.resolve("configuration.toml");
        Files.write(toml, Arrays.asList("period = 1", "[execution]", "strategy = 'jfr'",
                "[log]", "log_file = '" + path(dir.resolve("cpc.log")) + "'",
                "[agent]", "destination = '" + path(dir) + "'", "trace_get_resource = true",
                "dump_asm_result = true", "asm_dump_path = '" + path(dir) + "'"));
        // The classpath comes from the test.classes property and defaults to target/test-classes.
        // The last two strings are the child's main class and its single argument.
        List<String> command = ChildJvm.javaAgent("configuration_path=" + path(toml), "-cp", System.getProperty("test.classes", "target/test-classes"),
                "zalvovio.org.apache.catalina.loader.WebappClassLoaderBase", "4");
        Process child = ChildJvm.start(dir, Collections.emptyMap(), command.toArray(new String[0]));
        ChildJvm.waitFor(child, dir);

        assertTrue(Files.exists(dir.resolve("zalvovio.org.apache.catalina.loader.WebappClassLoaderBase.class")));
        List<Path> profiles = ChildJvm.profiles(dir);
        assertFalse(profiles.isEmpty());
        // The event may land in any of the profiles, so every one is read and the results are
        // OR-ed together.
        boolean recorded = false;
        for (Path profile : profiles) {
            recorded |= ChildJvm.eventNames(profile).contains("zalvovio.com.alibaba.cpc.events.GetResourcesEvent");
        }
        assertTrue(recorded, profiles.toString());
    }
}
