/*
 * Detects the Linux distribution and kernel version from /etc/os-release and /proc/version.
 * getDistro takes the first os-release line matching ID_PATTERN and extracts the ID value.
 * getOSKernelVersion needs a distro first, then parses the first line of /proc/version into an
 * OSKernelVersion. An unreadable file, a missing line or unparsable text is logged and gives null
 * instead of an exception. The package-private overloads take the raw strings directly.
 */
package zalvovio.com.alibaba.cpc.util;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalvovio.com.alibaba.cpc.os.OSKernelVersion;

public class OSUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String RELEASE_FILE = "/etc/os-release";

    private static final String VERSION_FILE = "/proc/version";

    /**
     * Both ID=ubuntu and ID="alpine" match, giving group 1 as ubuntu and alpine. \w+ excludes '-'
     * and '.', so ID=opensuse-leap does not match.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^ID=\"?(\\w+)\"?$");

    public static String getDistro() {
        String line;
        try {
            // Returns null when no line matches, and getDistro(String) then logs and returns null.
            line = FileUtil.readFirstLine(new File(RELEASE_FILE), ID_PATTERN);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return null;
        }
        return getDistro(line);
    }

    static String getDistro(String release) {
        if (release == null || release.length() == 0) {
            LOGGER.warn("can not detect distro from empty string");
            return null;
        }
        Matcher matcher = ID_PATTERN.matcher(release);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        LOGGER.warn(String.format("can not detect distro from [%s]", release));
        return null;
    }

    public static OSKernelVersion getOSKernelVersion() {
        String distro = getDistro();
        if (distro == null) {
            return null;
        }
        String versionLine;
        try {
            versionLine = FileUtil.readFirstLine(new File(VERSION_FILE));
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return null;
        }
        if (versionLine == null) {
            LOGGER.warn(String.format("can not read os version from [%s]", VERSION_FILE));
            return null;
        }
        return getOSKernelVersion(distro, versionLine);
    }

    static OSKernelVersion getOSKernelVersion(String distro, String osVersion) {
        if (distro == null || osVersion == null || distro.length() == 0 || osVersion.length() == 0) {
            LOGGER.warn("can not read os version from emtpy string");
            return null;
        }
        // "Linux version 5.10.0-12.x86_64" gives kernel 5, major 10, minor 0 and patch 12. A
        // version with no dash and digits followed by a dot, such as "Linux version 6.1.0 (...)",
        // does not match.
        Pattern pattern = Pattern.compile("^Linux version (\\d+)\\.(\\d+)\\.(\\d+)-(\\d+)\\..*$");
        Matcher matcher = pattern.matcher(osVersion);
        if (matcher.matches()) {
            String kernel = matcher.group(1);
            String major = matcher.group(2);
            String minor = matcher.group(3);
            String patch = matcher.group(4);
            // The four groups are passed in order to the OSKernelVersion constructor after the
            // distro.
            return new OSKernelVersion(distro, kernel, major, minor, patch);
        }
        LOGGER.warn(String.format("can not detect os version from [%s]", osVersion));
        return null;
    }

}
