/*
 * Tests how Arguments builds a configuration. A file outranks cpc.* system properties, which
 * outrank the defaults. A copied resolved configuration keeps its derived state. Unusable
 * arguments are refused with exact error texts, and ProfilingConfig prints one environment name
 * per field. Each TOML file is a fresh temp file in the per-test directory, passed as a
 * configuration_path argument.
 */
package zalvovio.com.alibaba.cpc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalvovio.com.alibaba.cpc.config.ProfilingConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvovio.com.alibaba.cpc.ChildJvm.path;

class ConfigurationSourcesTest {

    @TempDir
    Path dir;

    private String file(String... lines) throws Exception {
        Path toml = Files.createTempFile(dir, "configuration", ".toml");
        Files.write(toml, Arrays.asList(lines));
        return "configuration_path=" + path(toml);
    }

    @Test
    void aFileOutranksSystemPropertiesWhichOutrankTheDefaults() throws Exception {
        // Both properties are global, so the finally block clears them. The file sets period but
        // not the upload server, so the expected values show which source won each setting.
        System.setProperty("cpc.period", "7");
        System.setProperty("cpc.agent.upload.server", "localhost:9999");
        try {
            Arguments fromFile = Arguments.parse(file("period = 3", "[JFR]", "max_age = 5",
                    "[AsyncProfiler]", "stack_walker = 'dwarf'", "[agent]", "trace_get_resource = true"), false);
            assertTrue(fromFile.ok, fromFile.error);
            assertEquals(3, fromFile.configuration.getPeriod());
            assertEquals(5, fromFile.configuration.getJfr().getMaxAge());
            assertEquals(StackWalker.DWARF, fromFile.configuration.getAp().getStackWalker());
            assertTrue(fromFile.configuration.getAgent().isTraceGetResource());
            assertEquals("http://localhost:9999", fromFile.configuration.getAgent().getUploadServer());

            // The cast picks the String overload of parse. With no file, period falls back to the
            // property's 7 and the execution strategy to its OFF default.
            Arguments withoutFile = Arguments.parse((String) null, false);
            assertTrue(withoutFile.ok, withoutFile.error);
            assertEquals(7, withoutFile.configuration.getPeriod());
            assertEquals(Configuration.Strategy.OFF, withoutFile.configuration.getExecution().getStrategy());
        } finally {
            System.clearProperty("cpc.period");
            System.clearProperty("cpc.agent.upload.server");
        }
    }

    @Test
    void aCopyOfAResolvedConfigurationStaysResolved() {
        Configuration config = Configuration.builder().executionStrategy(Configuration.Strategy.JFR).build();
        // Resolving sets the derived JFR-start flag, and the copy must carry that state, not only
        // the builder settings.
        ConfigProcessor.resolveConfiguration(config);
        Configuration copy = config.copy();
        assertTrue(copy.isJFRNeedsToBeStarted());
        assertEquals(config, copy);
    }

    @Test
    void argumentsRefuseWhatTheAgentCannotUse() throws Exception {
        // Refused in order: a missing file, a directory given as the file, attach mode without
        // configuration_path, an OSS endpoint and key without the rest, a negative max file
        // number, and a destination whose parent directory does not exist.
        assertRefused("Configuration doesn't exist", "configuration_path=" + path(dir.resolve("missing.toml")), false);
        assertRefused("Illegal configuration", "configuration_path=" + path(dir), false);
        assertRefused("Should specify a configuration path", "period=1", true);
        assertRefused("OSS configuration is incomplete",
                file("[agent]", "oss_endpoint = 'http://localhost:1'", "oss_key = 'key'"), false);
        assertRefused("Max file size or max file number is negative",
                file("[agent]", "max_file_number = -1", "destination = '" + path(dir) + "'"), false);
        assertRefused("Destination is illegal",
                file("[agent]", "destination = '" + path(dir.resolve("missing/out.jfr")) + "'"), false);
    }

    /**
     * Passes only if parsing fails and the error text matches exactly, so rewording a message
     * breaks this test.
     */
    private static void assertRefused(String error, String args, boolean attach) {
        Arguments arguments = Arguments.parse(args, attach);
        assertFalse(arguments.ok);
        assertEquals(error, arguments.error);
    }

    @Test
    void profilingConfigPrintsTheEnvironmentNameOfEverySetting() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ProfilingConfig.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing newline so the printed lines can be counted one for one against
        // the declared fields. A field added without a printed name fails the count.
        String[] lines = printed.toString().trim().split("\\R");
        Field[] fields = ProfilingConfig.class.getDeclaredFields();
        assertEquals(fields.length, lines.length);
        assertTrue(Arrays.asList(lines).contains("CPC_CPU_ENGINE"));
        assertTrue(Arrays.asList(lines).contains("CPC_AGENT_OSS_ENDPOINT"));
    }
}
