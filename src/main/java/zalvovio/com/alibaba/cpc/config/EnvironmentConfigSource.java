/*
 * Looks each key up as an environment variable, after renaming it through Strings.
 */
package zalvovio.com.alibaba.cpc.config;

final class EnvironmentConfigSource extends ConfigSource {

    @Override
    protected String get(String key) {
        return System.getenv(Strings.propertyNameToEnvVarName(key));
    }
}
