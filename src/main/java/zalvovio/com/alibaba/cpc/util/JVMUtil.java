/*
 * Reads the JVM's launch arguments through the runtime MXBean. isContainsFlag needs an exact,
 * case-sensitive match, so "-Xmx" does not match "-Xmx1g".
 */
package zalvovio.com.alibaba.cpc.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

public class JVMUtil {
    public static List<String> getJVMArguments() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        return runtimeMxBean.getInputArguments();
    }

    public static boolean isContainsFlag(String flag) {
        List<String> flags = getJVMArguments();
        if (flags.isEmpty()) {
            return false;
        }

        for (String arg : flags) {
            if (arg.equals(flag)) {
                return true;
            }
        }
        return false;
    }
}
