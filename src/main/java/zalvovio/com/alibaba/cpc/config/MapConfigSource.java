/*
 * Answers keys from a caller-supplied map, looking each up under its system-property-style name.
 */
package zalvovio.com.alibaba.cpc.config;

import java.util.Map;

public final class MapConfigSource extends ConfigSource {

    private final Map<String, String> config;

    public MapConfigSource(Map<String, String> map) {
        // The map is kept by reference, so later changes to it show in lookups.
        this.config = map;
    }

    @Override
    protected String get(String key) {
        // A key absent from the map yields null, so the provider moves on to its next source.
        return config.get(Strings.propertyNameToSysPropertyName(key));
    }
}
