package zalvovio.com.alibaba.cpc.config;

/**
 * A source of configuration values looked up by the logical keys of ProfilingConfig. Each source
 * maps a key to its own naming in get(String).
 */
public abstract class ConfigSource {

    /**
     * @return the value under the key, or null when this source doesn't hold it
     */
    protected abstract String get(String key);

    /**
     * The value under the key, else under each alias in turn, else null.
     */
    public final String get(String key, String... aliases) {
        String value = get(key);
        if (value != null || aliases == null) {
            return value;
        }
        for (String alias : aliases) {
            value = get(alias);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
