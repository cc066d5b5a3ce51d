/*
 * Config source that reads each key from the process environment after mapping the property name
 * to an environment variable name; an unset variable gives null.
 */
package zalvovio.com.alibaba.cpc;

import zalvovio.com.alibaba.cpc.config.ConfigProvider;
import zalvovio.com.alibaba.cpc.config.Strings;

final class EnvironmentConfigSource extends ConfigProvider.Source {

    @Override
    protected String get(String key) {
        return System.getenv(Strings.propertyNameToEnvironmentVariableName(key));
    }

    @Override
    public ConfigOrigin origin() {
        return ConfigOrigin.ENV;
    }
}
