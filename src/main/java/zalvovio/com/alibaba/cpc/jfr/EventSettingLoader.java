package zalvovio.com.alibaba.cpc.jfr;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import zalvovio.com.alibaba.cpc.Constant;

/**
 * Loads JFR event settings, "&lt;event&gt;#&lt;setting&gt;" to value, from a properties file.
 */
class EventSettingLoader {

    /**
     * Reads the file at path when one is given, else the bundled default settings.
     */
    static Map<String, String> loadFromFile(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = path == null || path.trim().isEmpty()
                ? Objects.requireNonNull(EventSettingLoader.class.getClassLoader().getResourceAsStream(Constant.JFR_SETTINGS_DEF),
                        Constant.JFR_SETTINGS_DEF)
                : Files.newInputStream(Paths.get(path.trim()))) {
            properties.load(in);
        }
        Map<String, String> settings = LegacySupport.newSettingMap();
        for (String key : properties.stringPropertyNames()) {
            settings.put(key, properties.getProperty(key).trim());
        }
        return settings;
    }
}
