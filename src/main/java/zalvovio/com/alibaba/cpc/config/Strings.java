package zalvovio.com.alibaba.cpc.config;

/**
 * Turns the logical keys of ProfilingConfig into the names that the sources look up: "cpu.engine"
 * is the system property "cpc.cpu.engine" and the environment variable "CPC_CPU_ENGINE".
 */
public final class Strings {

    private static final String PREFIX = "cpc.";

    private Strings() {
    }

    public static String propertyNameToSysPropertyName(String setting) {
        return PREFIX + setting;
    }

    public static String propertyNameToEnvVarName(String setting) {
        return propertyNameToSysPropertyName(setting).replace('.', '_').toUpperCase();
    }

    public static String propertyNameToSystemPropertyName(String setting) {
        return propertyNameToSysPropertyName(setting);
    }

    public static String propertyNameToEnvironmentVariableName(String setting) {
        return propertyNameToEnvVarName(setting);
    }
}
