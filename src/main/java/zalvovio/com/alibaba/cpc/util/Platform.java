/*
 * Works out which native platform variant to use. current first honours a name from the
 * profilingPlatform system property, or from the PROFILING_PLATFORM environment variable if that
 * property is empty, matched case-insensitively against the enum names. An unknown name falls
 * through to auto-detection from os.name, os.arch and whether /etc/alpine-release exists.
 * Operating system and architecture pairs outside the listed ones yield UNSET.
 */
package zalvovio.com.alibaba.cpc.util;

import java.io.File;
import java.lang.invoke.MethodHandles;

public enum Platform {
    LINUX_X64,
    ALPINE_X64,
    LINUX_AARCH64,

    MACOS_X64,
    MACOS_AARCH64,

    UNSET;

    /**
     * Read once when the enum class initialises, so later changes to these properties are not
     * seen.
     */
    public static final String NAME = System.getProperty("os.name");
    public static final String ARCH = System.getProperty("os.arch");

    private static boolean isOs(String name) {
        return NAME.toLowerCase().startsWith(name.toLowerCase());
    }

    private static boolean isLinux() {
        return isOs("linux");
    }

    private static boolean isAlpine() {
        return new File("/etc/alpine-release").exists();
    }

    public static boolean isOSX() {
        return isOs("mac");
    }

    /**
     * Only the property value is lowercased, so arch must be passed in lower case; "x86_64" then
     * matches a property of "X86_64".
     */
    private static boolean isArch(String arch) {
        return ARCH.toLowerCase().equals(arch);
    }

    private static boolean isX64() {
        return isArch("amd64") || isArch("x86_64");
    }

    private static boolean isAArch64() {
        return isArch("aarch64");
    }

    public static Platform current() {
        Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

        // The system property takes precedence, and the environment variable is consulted only
        // when the property is missing or empty.
        String platform = System.getProperty("profilingPlatform");
        if (platform == null || platform.length() == 0) {
            platform = System.getenv("PROFILING_PLATFORM");
        }

        if (platform != null && platform.length() > 0) {
            // user specified
            logger.info("User specified platform: " + platform);
            // UNSET cannot be chosen by name; "unset" falls through to auto-detection like any
            // unknown name.
            if (ALPINE_X64.name().equalsIgnoreCase(platform)) {
                return ALPINE_X64;
            } else if (LINUX_X64.name().equalsIgnoreCase(platform)) {
                return LINUX_X64;
            } else if (LINUX_AARCH64.name().equalsIgnoreCase(platform)) {
                return LINUX_AARCH64;
            } else if (MACOS_X64.name().equalsIgnoreCase(platform)) {
                return MACOS_X64;
            } else if (MACOS_AARCH64.name().equalsIgnoreCase(platform)) {
                return MACOS_AARCH64;
            }
        }

        logger.info("Auto detect platform");
        if (isLinux()) {
            // Alpine is checked before the plain Linux cases, and only x64 is supported there, so
            // Alpine on aarch64 yields UNSET rather than LINUX_AARCH64.
            if (isAlpine()) {
                return isX64() ? ALPINE_X64 : UNSET;
            } else if (isX64()) {
                return LINUX_X64;
            } else if (isAArch64()) {
                return LINUX_AARCH64;
            }
        } else if (isOSX()) {
            if (isX64()) {
                return MACOS_X64;
            } else if (isAArch64()) {
                return MACOS_AARCH64;
            }
        }
        // Unsupported platform
        return UNSET;
    }
}
