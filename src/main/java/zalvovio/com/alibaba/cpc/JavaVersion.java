package zalvovio.com.alibaba.cpc;

import java.util.Arrays;

/**
 * Unified judge java method
 */
public final class JavaVersion {

    public static final String PROP_JAVA_VERSION = "java.version";

    public static final String PROP_JAVA_VENDOR = "java.vm.vendor";

    public static final String PROP_JAVA_RUNTIME_NAME = "java.runtime.name";

    /**
     * value of the java.version property
     */
    private static String JAVA_VERSION;
    /**
     * MAJOR is -1 when the version could not be parsed. REST holds the numbers after the major:
     * "1.8.0_352" gives MAJOR 8 and REST [0, 352]; "17.0.7" gives 17 and [0, 7]; "1.7" gives 7 and
     * [].
     */
    private static int MAJOR = -1;
    private static int[] REST = new int[0];

    /**
     * java vm vendor
     */
    private static String VENDOR;

    /**
     * java runtime name
     */
    private static String NAME;

    /**
     * Runs from the static initializer. If java.vm.vendor or java.runtime.name is null,
     * isOracleJDK and isOpenJDK later throw NullPointerException.
     */
    public static void init() {
        setJavaVersion(System.getProperty(PROP_JAVA_VERSION));
        setVendor(System.getProperty(PROP_JAVA_VENDOR));
        setName(System.getProperty(PROP_JAVA_RUNTIME_NAME));
    }

    static {
        init();
    }

    /**
     * whether is the OracleJDK8.
     * @return boolean
     */
    public static boolean isOracleJDK8() {
        return isOracleJDK() && isJavaVersion(8);
    }

    /**
     * whether is the OracleJDK11.
     * @return boolean
     */
    public static boolean isOracleJDK11() {
        return isOracleJDK() && isJavaVersion(11);
    }

    /**
     * whether is the OracleJDK.
     * @return boolean
     */
    public static boolean isOracleJDK() {
        return VENDOR.contains("Oracle") && !NAME.contains("OpenJDK");
    }

    /**
     * whether is the OpenJDK.
     * @return boolean
     */
    public static boolean isOpenJDK() {
        return NAME.contains("OpenJDK");
    }

    /**
     * Overwrites JAVA_VERSION with the text before the first '-', so getJavaVersion returns the
     * trimmed value. In the "1." form only one digit is read as the major. Any failure, including
     * a null version or a non-numeric part, leaves MAJOR -1 and REST empty.
     */
    private static void parseVersion() {
        MAJOR = 0;
        REST = new int[0];
        try {
            int suffixIndex;
            if ((suffixIndex = JAVA_VERSION.indexOf("-")) != -1) {
                // 8-internal
                JAVA_VERSION = JAVA_VERSION.substring(0, suffixIndex);
            }

            if (JAVA_VERSION.startsWith("1.")) {
                // 1.8.0_352/1.7/1.6
                MAJOR = Integer.parseInt(JAVA_VERSION.substring(2, 3));
                if (JAVA_VERSION.length() > 4) {
                    REST = Arrays.stream(JAVA_VERSION.substring(4).split("_"))
                        .mapToInt(Integer::parseInt).toArray();
                }
            } else {
                int dotIndex = JAVA_VERSION.indexOf(".");
                if (dotIndex != -1) {
                    // e.g. 17.0.7
                    MAJOR = Integer.parseInt(JAVA_VERSION.substring(0, dotIndex));
                    REST = Arrays.stream(JAVA_VERSION.substring(dotIndex + 1).split("\\."))
                        .mapToInt(Integer::parseInt).toArray();
                } else {
                    // just only major e.g. 11
                    MAJOR = Integer.parseInt(JAVA_VERSION);
                }
            }
        } catch (Throwable t) {
            // unparsable version
            MAJOR = -1;
            REST = new int[0];
        }
    }

    /**
     * Whether at least the "major" and "rest" version.
     *
     * @param major java major version
     * @param rest  java minor version
     * @return true: if the major version and minor version are greater than or equal to the parameters
     */
    public static boolean atLeast(int major, int... rest) {
        // Compares the major first, then REST element by element. If the shared prefix is equal,
        // the result is true only when REST has at least as many parts. For 17.0.7: atLeast(17) is
        // true, atLeast(17, 0, 8) is false, and atLeast(17, 0, 7, 1) is false.
        if (MAJOR > major) {
            return true;
        }
        if (MAJOR < major) {
            return false;
        }
        int len = Math.min(rest.length, REST.length);
        for (int i = 0; i < len; i++) {
            if (REST[i] > rest[i]) {
                return true;
            } else if (REST[i] < rest[i]) {
                return false;
            }
        }

        return REST.length >= rest.length;
    }

    /**
     * Requires the same number of parts, so version 17.0.7 does not match(17) or match(17, 0).
     */
    public static boolean match(int major, int... rest) {
        if (MAJOR != major || REST.length != rest.length) {
            return false;
        }
        for (int i = 0; i < rest.length; i++) {
            if (REST[i] != rest[i]) {
                return false;
            }
        }
        return true;
    }

    public static int major() {
        return MAJOR;
    }

    public static boolean isJavaVersion(int major) {
        return MAJOR == major;
    }

    /**
     * Returns false when the version has no minor part, for example "11".
     */
    public static boolean isJavaVersion(int major, int minor) {
        if (REST.length == 0) {
            return false;
        }
        return MAJOR == major && REST[0] == minor;
    }

    public static boolean isJavaVersion(int major, int minor, int update) {
        if (REST.length < 2) {
            return false;
        }
        return MAJOR == major && REST[0] == minor && REST[1] == update;
    }

    /**
     * set java version
     * @param javaVersion java version
     */
    public static void setJavaVersion(String javaVersion) {
        JAVA_VERSION = javaVersion;
        parseVersion();
    }

    /**
     * set java runtime name
     * @param name java runtime name
     */
    public static void setName(String name) {
        NAME = name;
    }

    /**
     * set java vm vendor
     * @param vendor java vendor
     */
    public static void setVendor(String vendor) {
        VENDOR = vendor;
    }

    /**
     * get java vendor
     * @return java vendor
     */
    public static String getVendor() {
        return VENDOR;
    }

    public static String getJavaVersion() {
        return JAVA_VERSION;
    }

    public static String getName() {
        return NAME;
    }
}
