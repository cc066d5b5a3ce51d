package zalvovio.com.alibaba.cpc;

public enum TriggerMode {

    /**
     * Periodic collection
     */
    PERIODIC,
    /**
     * API triggered collection
     */
    API;

    /**
     * Case-insensitive match on the constant name, so periodic gives PERIODIC; there is no
     * default, and an unknown or null key throws.
     */
    public static TriggerMode parse(String key) {
        for (TriggerMode mode : values()) {
            if (mode.name().equalsIgnoreCase(key)) {
                return mode;
            }
        }

        throw new IllegalArgumentException("Illegal collection trigger mode: " + key);
    }
}
