/*
 * Checks the configuration template generator in two ways. A file written into a directory must
 * parse, start the collector and leave one profile with CPU samples. The template printed under
 * the US and China locales must differ in text but list the same settings. The default locale,
 * standard output and user.home are global, so each is swapped only for the run and restored in a
 * finally block.
 */
package zalvovio.com.alibaba.cpc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvovio.com.alibaba.cpc.ChildJvm.path;

class ConfigurationGeneratorTest {

    @TempDir
    Path dir;

    @Test
    void generatedConfigurationStartsTheCpuEngineAndWritesProfiles() throws Exception {
        ConfigurationGenerator.main(new String[]{path(dir)});
        Path file = dir.resolve("configuration.toml");
        assertEquals(path(dir), AgentConfiguration.readFrom(file).getAgent().getDestination());

        String home = System.getProperty("user.home");
        // user.home points at the temp directory only while the collector runs. The finally block
        // stops the collector before restoring it.
        System.setProperty("user.home", path(dir));
        try {
            Arguments arguments = Arguments.parse("configuration_path=" + path(file), false);
            assertTrue(arguments.ok, arguments.error);
            // start returns a future telling whether it started, and get waits at most ten seconds
            // for it. busy then gives the sampler a second of CPU work.
            assertTrue(ContinuousProfileCollector.start(arguments.configuration, arguments.selectHandler()).get(10, TimeUnit.SECONDS));
            ChildJvm.busy(1000);
        } finally {
            ContinuousProfileCollector.stop();
            System.setProperty("user.home", home);
        }
        List<Path> profiles = ChildJvm.profiles(dir);
        assertEquals(1, profiles.size());
        assertTrue(ChildJvm.eventNames(profiles.get(0)).contains("jdk.ExecutionSample"));
    }

    @Test
    void chineseTemplateHoldsTheSameSettingsWithChineseComments() throws Exception {
        String english = generate(Locale.US);
        String chinese = generate(Locale.CHINA);
        assertNotEquals(english, chinese);
        assertTrue(chinese.contains("采样"));
        assertEquals(settings(english), settings(chinese));
    }

    private static String generate(Locale locale) throws Exception {
        Locale initial = Locale.getDefault();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Locale.setDefault(locale);
        // Printing and decoding both use UTF-8, so the Chinese comment text survives the round
        // trip.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ConfigurationGenerator.main(new String[0]);
        } finally {
            System.setOut(out);
            Locale.setDefault(initial);
        }
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    private static List<String> settings(String template) {
        // Keeps setting lines and section headers, whether commented out or not. '# period = 10'
        // and '[agent]' pass. '# Sampling period' fails because the name after '# ' must start
        // with a lowercase letter or an underscore, and a Chinese comment line fails the same way.
        return Arrays.stream(template.split("\\R"))
                .filter(line -> line.matches("#? ?\\[?[a-z_]+.*") && (line.contains(" = ") || line.startsWith("[")))
                .collect(Collectors.toList());
    }
}
