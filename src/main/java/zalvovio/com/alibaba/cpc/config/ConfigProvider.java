/*
 * Resolves a configuration key by asking an ordered array of ConfigSource objects and returning
 * the first non-null answer, or else the caller's default. The static factories fix that order,
 * which decides precedence. create(agentConfig) asks the AgentConfiguration-backed TOML source
 * before system properties and environment variables. The map variant and createWithDefault ask it
 * last, after system properties and environment (and, for the map variant, after the caller's map
 * first). The array is set once by the private constructor and never changed.
 */
package zalvovio.com.alibaba.cpc.config;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import zalvovio.com.alibaba.cpc.AgentConfiguration;
import zalvovio.com.alibaba.cpc.ConfigOrigin;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;

/**
 * 按顺序从多个配置源中查找配置
 */
 
public class ConfigProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final ConfigSource[] sources;

    private ConfigProvider(ConfigSource... sources) {
        this.sources = sources;
    }

    public static ConfigProvider create(AgentConfiguration agentConfig) {
    
        return new ConfigProvider(
                new TomlConfigSource(agentConfig),
                new SystemPropertiesConfigSource(),
                new EnvironmentConfigSource());
    }

    public static ConfigProvider create(Map<String, String> config, AgentConfiguration agentConfig) {
        return new ConfigProvider(
                new MapConfigSource(config),
                new SystemPropertiesConfigSource(),
                new EnvironmentConfigSource(),
                new TomlConfigSource(agentConfig));
    }

    public static ConfigProvider createWithDefault(AgentConfiguration agentConfig) {
        return new ConfigProvider(
                new SystemPropertiesConfigSource(),
                new EnvironmentConfigSource(),
                new TomlConfigSource(agentConfig));
    }

    /**
     * A null default means a key found in no source comes back as null.
     */
    public String getString(String key) {
        return getString(key, null);
    }
    // 通过key 去所有的数据源去遍历  并返回第一个存在的值
    public String getString(String key, String defaultValue, String... aliases) {
        for (ConfigSource source : sources) {
            String value = source.get(key, aliases);

            if (value != null) {

                return value;
            }
        }
        return defaultValue;
    }

    /**
     * A source that tells where its values come from.
     */
    public abstract static class Source extends ConfigSource {
        public abstract ConfigOrigin origin();
    }
}
