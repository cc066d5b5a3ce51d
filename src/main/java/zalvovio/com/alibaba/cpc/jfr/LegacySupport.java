/*
 * Decides once, at class load, whether the running JFR names its settings with the com.oracle.jdk.
 * prefix, by scanning the keys of the built-in default configuration. newSettingMap then returns
 * either an insertion-ordered map or, in legacy mode, a map that rewrites jdk. keys on put and
 * get, so callers can keep writing jdk. names. If the default settings can't be read, the scan
 * sees an empty map and legacy mode stays off.
 */
package zalvovio.com.alibaba.cpc.jfr;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jdk.jfr.internal.jfc.JFC;

// maps setting keys to the com.oracle.jdk. prefix when the running JFR uses it
public class LegacySupport {
    private static final String LEGACY_PREFIX = "com.oracle.jdk.";
    private static final String PREFIX = "jdk.";

    private static final String JFR_DEFAULT_SETTINGS_NAME = "default";
    private static final boolean IS_LEGACY_VERSION;

    static {
        boolean isLegacyVersion = LEGACY_PREFIX.equals(PREFIX);
        if (!isLegacyVersion) {
            Map<String, String> settings = getDefaultSettings();
            for (String key : settings.keySet()) {
                if (key.startsWith(LEGACY_PREFIX)) {
                    isLegacyVersion = true;
                    break;
                }
            }
        }

        IS_LEGACY_VERSION = isLegacyVersion;
    }

    private static Map<String, String> getDefaultSettings() {
        try {
            // Any failure, and also a null or empty result, falls back to an empty map.
            Map<String, String> settings = JFC.createKnown(JFR_DEFAULT_SETTINGS_NAME).getSettings();
            if (settings != null && !settings.isEmpty()) {
                return settings;
            }
        } catch (Throwable ignored) {

        }

        return new HashMap<>();
    }

    static Map<String, String> newSettingMap() {
        // compatible with the setting key with a prefix set
        // For example, jdk.ExecutionSample is equivalent to com.oracle.jdk.ExecutionSample
        // In legacy mode keys starting with jdk. are stored and looked up under com.oracle.jdk.

        if (!IS_LEGACY_VERSION) {
            return new LinkedHashMap<>();
        } else {
            // Only put and get translate keys; containsKey, remove and iteration see the stored
            // com.oracle.jdk. keys, and entry order is not kept.
            return new HashMap<String, String>() {
                @Override
                public String put(String key, String value) {
                    return super.put(apply(key), value);
                }

                @Override
                public String get(Object key) {

                    // Non-string keys are looked up unchanged.
                    if (!(key instanceof String)) {
                        return super.get(key);
                    }
                    return super.get(apply((String) key));
                }
            };
        }
    }

    /**
     * For example, jdk.ThreadSleep becomes com.oracle.jdk.ThreadSleep; keys without the jdk.
     * prefix pass through as they are.
     */
    private static String apply(String text) {
        if (text.startsWith(PREFIX)) {
            return LEGACY_PREFIX + text.substring(PREFIX.length());
        } else {
            return text;
        }
    }
}
