/*
 * Integration tests that run examples/Busy.java in a child JVM through the ChildJvm helpers, then
 * check the profiles and the log written to the temp directory. Configuration comes from a TOML
 * file written by configuration(), from CPC_ environment variables with -Dcpc. system properties
 * taking precedence over them, or from an attach through jattach. Each test reads its results only
 * after the child has ended or the awaited profiles have appeared.
 */
package zalvovio.com.alibaba.cpc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvovio.com.alibaba.cpc.ChildJvm.AGENT_JAR;
import static zalvovio.com.alibaba.cpc.ChildJvm.JAVA;
import static zalvovio.com.alibaba.cpc.ChildJvm.path;

/**
 * The agent jar as its users run it: loaded at JVM start, attached with jattach, configured by a
 * file or by the environment.
 */
class AgentIT {

    @TempDir
    Path dir;

    /**
     * Writes configuration.toml with the given period, execution on auto, the log file and
     * destination inside dir, and one extra line under [agent]; returns its path for
     * configuration_path.
     */
    private String configuration(String period, String extra) throws Exception {
        Path toml = dir.resolve("configuration.toml");
        Files.write(toml, Arrays.asList(
                "period = " + period,
                "[execution]", "strategy = 'auto'",
                "[log]", "log_file = '" + path(dir.resolve("cpc.log")) + "'",
                "[agent]", "destination = '" + path(dir) + "'", extra));
        return path(toml);
    }

    @Test
    void profilesFromJvmStartAreWrittenWithinTheNumberCap() throws Exception {
        // Busy runs for 6 with a period of 1 and max_file_number = 2, so more profiles are written
        // than kept and the oldest are deleted until two remain.
        List<String> command = ChildJvm.javaAgent("configuration_path=" + configuration("1", "max_file_number = 2"),
                "examples/Busy.java", "6");
        Process child = ChildJvm.start(dir, Collections.emptyMap(), command.toArray(new String[0]));
        ChildJvm.waitFor(child, dir);

        List<Path> profiles = ChildJvm.profiles(dir);
        assertEquals(2, profiles.size(), profiles.toString());
        for (Path profile : profiles) {
            // Names look like profile-01-02-03-04-05-678.jfr: five two-digit fields and then three
            // digits.
            assertTrue(profile.getFileName().toString().matches("profile-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}\\.jfr"));
        }
        assertTrue(ChildJvm.eventNames(profiles.get(1)).contains("jdk.ExecutionSample"));
        assertTrue(new String(Files.readAllBytes(dir.resolve("cpc.log"))).contains("deleted 1 profile"));
    }

    @Test
    void environmentConfiguresTheAgentAndSystemPropertiesOverrideIt() throws Exception {
        Map<String, String> env = new HashMap<>();
        // Names follow Strings: "period" becomes CPC_PERIOD, and "agent.destination" becomes
        // CPC_AGENT_DESTINATION.
        env.put("CPC_PERIOD", "1");
        env.put("CPC_CPU_ENGINE", "async_profiler");
        env.put("CPC_COMPRESSION_MODE", "none");
        env.put("CPC_AGENT_DESTINATION", path(dir));
        env.put("CPC_AGENT_LOG_FILE", path(dir.resolve("cpc.log")));
        // No agent options are given, so the environment configures the agent. compression.mode is
        // none there but gzip as a system property, and the .jfr.gz name below shows that the
        // property won.
        Process child = ChildJvm.start(dir, env, ChildJvm.javaAgent(null, "-Dcpc.compression.mode=gzip",
                "examples/Busy.java", "4").toArray(new String[0]));
        ChildJvm.waitFor(child, dir);

        List<Path> profiles = ChildJvm.profiles(dir);
        assertFalse(profiles.isEmpty());
        assertTrue(profiles.get(0).toString().endsWith(".jfr.gz"), profiles.toString());
        assertTrue(ChildJvm.eventNames(profiles.get(0)).contains("jdk.ExecutionSample"));
    }

    @Test
    void logsThroughSlf4jWhenEnabled() throws Exception {
        // Only the slf4j entries of this JVM's class path are passed to the child, so the agent
        // logs through that backend.
        String slf4j = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> entry.contains("slf4j")).collect(Collectors.joining(File.pathSeparator));
        Process child = ChildJvm.start(dir, Collections.emptyMap(), ChildJvm.javaAgent(
                "configuration_path=" + configuration("1", ""), "-Dzalvovio.com.alibaba.cpc.slf.enabled=true",
                "-cp", slf4j, "examples/Busy.java", "2").toArray(new String[0]));
        ChildJvm.waitFor(child, dir);

        // out.log in dir holds the child's output, which must show the agent's INFO lines.
        String output = new String(Files.readAllBytes(dir.resolve("out.log")));
        assertTrue(output.contains("INFO zalvovio.com.alibaba.cpc"), output);
        assertTrue(output.contains("Continuous Profile Collector started successfully"), output);
    }

    @Test
    void attachStartsTheAgentAndAnEmptyAttachStopsItWritingTheLastWindow() throws Exception {
        // JattachExtractor writes the jattach binary into dir, and it must be made executable
        // before it can run.
        ChildJvm.run(true, JAVA, "-cp", AGENT_JAR, "zalvovio.com.alibaba.cpc.JattachExtractor", path(dir));
        String jattach = path(dir.resolve("jattach"));
        assertTrue(new File(jattach).setExecutable(true));
        Process target = ChildJvm.start(dir, Collections.emptyMap(), JAVA, "examples/Busy.java", "120");
        try {
            String pid = String.valueOf(target.pid());
            long end = System.currentTimeMillis() + 60_000;
            // Polls thread dumps for up to 60 seconds until Busy.main shows, so the attaches come
            // after the target is running its main.
            while (!ChildJvm.run(false, jattach, pid, "jcmd", "Thread.print").contains("Busy.main")
                    && System.currentTimeMillis() < end) {
                Thread.sleep(500);
            }

            // Attaching with options but without configuration_path is refused with return code
            // 102, and the reason appears in the target's output.
            String refused = ChildJvm.run(false, jattach, pid, "load", "instrument", "false", AGENT_JAR + "=period=1");
            assertTrue(refused.contains("return code: 102"), refused);
            assertTrue(new String(Files.readAllBytes(dir.resolve("out.log"))).contains("Should specify a configuration path"));
            ChildJvm.run(true, jattach, pid, "load", "instrument", "false",
                    AGENT_JAR + "=configuration_path=" + configuration("60", ""));
            Thread.sleep(2000);
            assertTrue(ChildJvm.profiles(dir).isEmpty());

            // Loading the agent with no options stops the running collector, which writes the last
            // window as exactly one profile.
            ChildJvm.run(true, jattach, pid, "load", "instrument", "false", AGENT_JAR);
            assertEquals(1, ChildJvm.awaitProfiles(dir, 1).size());
            assertTrue(new String(Files.readAllBytes(dir.resolve("cpc.log"))).contains("Continuous Profile Collector stopped successfully"));
        } finally {
            // Busy was given 120, so it is destroyed here rather than left to outlive the test.
            target.destroy();
        }
    }
}
