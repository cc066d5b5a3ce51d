package zalvovio.com.alibaba.cpc.jfr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import zalvovio.com.alibaba.cpc.Configuration;

/**
 * Makes loaded JFR event settings say what the resolved configuration asks for.
 */
class EventSettingProcessor {

    private static final String EXECUTION_EVENT = "jdk.ExecutionSample";

    private static final List<String> ALLOCATION_EVENTS = Arrays.asList(
            "jdk.ObjectAllocationInNewTLAB", "jdk.ObjectAllocationOutsideTLAB", "jdk.ObjectAllocationSample");

    private static final String ENABLED = "#enabled";

    /**
     * Execution sampling and the allocation events are on only when their feature resolved to JFR,
     * execution at its interval in milliseconds; every other loaded event stays as loaded only when
     * other events resolved to JFR, else it is turned off. The override settings are applied over
     * that, and the mandatory settings last.
     */
    static void process(Map<String, String> settings, Configuration config) {
        boolean others = config.getOtherEvents().getResolvedStrategy() == Configuration.Strategy.JFR;
        for (String event : loadedEvents(settings)) {
            if (!event.endsWith(EXECUTION_EVENT) && !isAllocationEvent(event) && !others) {
                settings.put(event + ENABLED, "false");
            }
        }

        Configuration.Execution execution = config.getExecution();
        boolean executionOn = execution.getResolvedStrategy() == Configuration.Strategy.JFR;
        settings.put(EXECUTION_EVENT + ENABLED, String.valueOf(executionOn));
        if (executionOn) {
            settings.put(EXECUTION_EVENT + "#period", execution.getInterval() + " ms");
        }

        boolean allocationOn = config.getAllocation().getResolvedStrategy() == Configuration.Strategy.JFR;
        for (String event : ALLOCATION_EVENTS) {
            settings.put(event + ENABLED, String.valueOf(allocationOn));
        }

        apply(settings, config.getJfr().getOverrideSettings());
        apply(settings, config.getJfr().getMandatorySettings());
    }

    private static boolean isAllocationEvent(String event) {
        for (String allocationEvent : ALLOCATION_EVENTS) {
            if (event.endsWith(allocationEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The event names of the loaded "&lt;event&gt;#&lt;setting&gt;" keys, as stored.
     */
    private static List<String> loadedEvents(Map<String, String> settings) {
        List<String> events = new ArrayList<>();
        for (String key : settings.keySet()) {
            int i = key.indexOf('#');
            String event = i > 0 ? key.substring(0, i) : key;
            if (!events.contains(event)) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Puts each "&lt;event&gt;#&lt;setting&gt;=&lt;value&gt;" line of the text into the settings; blank lines are
     * skipped and a line without '=' is an error.
     */
    private static void apply(Map<String, String> settings, String lines) {
        if (lines == null) {
            return;
        }
        for (String line : lines.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int i = line.indexOf('=');
            if (i <= 0) {
                throw new IllegalArgumentException("Illegal JFR setting: " + line);
            }
            settings.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
    }
}
