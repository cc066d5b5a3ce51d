/*
 * Config source that reads each key from JVM system properties after mapping the property name to
 * a system property name; an unset property gives null.
 */
package zalvovio.com.alibaba.cpc;

import zalvovio.com.alibaba.cpc.config.ConfigProvider;
import zalvovio.com.alibaba.cpc.config.Strings;

public final class SystemPropertiesConfigSource extends ConfigProvider.Source {

    @Override
    protected String get(String key) {
        return System.getProperty(Strings.propertyNameToSystemPropertyName(key));
    }

    @Override
    public ConfigOrigin origin() {
        return ConfigOrigin.JVM_PROP;
    }
}
