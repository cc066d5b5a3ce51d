/*
 * Compression choices for AggregatedProfile; parse matches names ignoring case and throws
 * IllegalArgumentException for anything else, including null.
 */
package zalvovio.com.alibaba.cpc;

public enum CompressionMode {
    GZIP, NONE;

    public static CompressionMode parse(String key) {
        for (CompressionMode mode : CompressionMode.values()) {
            if (mode.name().equalsIgnoreCase(key)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Illegal compress mode: " + key);
    }
}
