package zalvovio.com.alibaba.cpc;

public enum TransferWay {
    UPLOAD, OSS;

    /**
     * Case-insensitive name match; an unknown or null value falls back to UPLOAD instead of
     * failing.
     */
    static TransferWay getByString(String value) {
        for (TransferWay w : values()) {
            if (w.name().equalsIgnoreCase(value)) {
                return w;
            }
        }

        // default
        return UPLOAD;
    }
}
