/*
 * Answers each key from JVM system properties, under its system-property-style name.
 */
package zalvovio.com.alibaba.cpc.config;

public final class SystemPropertiesConfigSource extends ConfigSource {


    @Override
    protected String get(String key) {
        return System.getProperty(Strings.propertyNameToSysPropertyName(key));
    }
}
