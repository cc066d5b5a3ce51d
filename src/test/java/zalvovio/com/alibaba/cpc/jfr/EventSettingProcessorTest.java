/*
 * Checks how EventSettingProcessor rewrites a JFR event settings map from a Configuration whose
 * three event groups (execution, allocation, other events) already carry a resolved strategy. The
 * map comes from EventSettingLoader, either its defaults (a null path) or a custom properties
 * file. process edits that same map, so the test reads its results from it and loads a fresh map
 * before each further case.
 */
package zalvovio.com.alibaba.cpc.jfr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalvovio.com.alibaba.cpc.Configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class EventSettingProcessorTest {

    @TempDir
    Path dir;

    /**
     * Builds a config with an execution interval of 20 and sets each group's resolved strategy
     * directly, so a test picks the outcome without any strategy resolution. That 20 reappears in
     * the settings as "20 ms".
     */
    private static Configuration resolved(Configuration.Strategy execution, Configuration.Strategy allocation,
                                          Configuration.Strategy others) {
        Configuration config = Configuration.builder().executionInterval(20).build();
        config.getExecution().setResolvedStrategy(execution);
        config.getAllocation().setResolvedStrategy(allocation);
        config.getOtherEvents().setResolvedStrategy(others);
        return config;
    }

    @Test
    void eachGroupIsOnOnlyWhenItResolvedToJfr() throws Exception {
        Map<String, String> settings = EventSettingLoader.loadFromFile(null);
        EventSettingProcessor.process(settings, resolved(Configuration.Strategy.JFR, Configuration.Strategy.OFF,
                Configuration.Strategy.ASYNC_PROFILER));
        // Only execution resolved to JFR here, so its sample event is on, with the interval as its
        // period. Allocation (OFF) and other events (ASYNC_PROFILER) are switched off even though
        // the defaults list their events.
        assertEquals("true", settings.get("jdk.ExecutionSample#enabled"));
        assertEquals("20 ms", settings.get("jdk.ExecutionSample#period"));
        assertEquals("false", settings.get("jdk.ObjectAllocationInNewTLAB#enabled"));
        assertEquals("false", settings.get("jdk.GarbageCollection#enabled"));

        settings = EventSettingLoader.loadFromFile(null);
        EventSettingProcessor.process(settings, resolved(Configuration.Strategy.ASYNC_PROFILER,
                Configuration.Strategy.JFR, Configuration.Strategy.JFR));
        assertEquals("false", settings.get("jdk.ExecutionSample#enabled"));
        assertEquals("true", settings.get("jdk.ObjectAllocationOutsideTLAB#enabled"));
        assertEquals("true", settings.get("jdk.GarbageCollection#enabled"));
        // With other events on JFR, the ThreadPark threshold also takes the 20 ms execution
        // interval.
        assertEquals("20 ms", settings.get("jdk.ThreadPark#threshold"));
    }

    @Test
    void customFileReplacesTheDefaultsAndMandatorySettingsComeLast() throws Exception {
        Path custom = dir.resolve("custom.properties");
        Files.write(custom, Arrays.asList("jdk.ThreadSleep#enabled=true", "jdk.ThreadSleep#threshold=1 ms"));
        Map<String, String> settings = EventSettingLoader.loadFromFile(custom.toString());
        // A custom file replaces the defaults rather than adding to them, so the default
        // GarbageCollection entry is gone.
        assertNull(settings.get("jdk.GarbageCollection#enabled"));

        Configuration config = resolved(Configuration.Strategy.JFR, Configuration.Strategy.OFF, Configuration.Strategy.JFR);
        // The ThreadSleep threshold is set three times: 1 ms by the file, 5 ms by the overrides
        // and 7 ms by the mandatory settings. The final 7 ms proves that order. The override
        // period of 50 ms also wins over the 20 ms interval.
        config.getJfr().setOverrideSettings("jdk.ThreadSleep#threshold=5 ms\njdk.ExecutionSample#period=50 ms");
        config.getJfr().appendMandatorySettings("jdk.ThreadSleep#threshold=7 ms");
        EventSettingProcessor.process(settings, config);
        assertEquals("true", settings.get("jdk.ThreadSleep#enabled"));
        assertEquals("7 ms", settings.get("jdk.ThreadSleep#threshold"));
        assertEquals("50 ms", settings.get("jdk.ExecutionSample#period"));
    }
}
