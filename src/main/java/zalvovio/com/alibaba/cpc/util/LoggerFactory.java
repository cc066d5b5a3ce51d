/*
 * Picks the logging backend once for the whole process. SLF4J is used when the system property is
 * true and its LoggerFactory class loads; otherwise SimpleLogger is used.
 */
package zalvovio.com.alibaba.cpc.util;

public class LoggerFactory {

    static boolean SLF_ENABLED;

    static {
        try {
            SLF_ENABLED = Boolean.getBoolean("zalvovio.com.alibaba.cpc.slf.enabled");
            if (SLF_ENABLED) {
                // Loading the class fails when SLF4J is absent, and the catch then turns SLF4J
                // off.
                Class.forName("org.slf4j.LoggerFactory");
            }
        } catch (Throwable t) {
            SLF_ENABLED = false;
        }
    }

    private static Logger INSTANCE;

    /**
     * The first caller's class names the SLF4J logger, and every later call returns that same
     * instance whatever clazz it passes.
     */
    public static synchronized Logger getLogger(Class<?> clazz) {
        if (INSTANCE == null) {
            if (SLF_ENABLED) {
                INSTANCE = new SLFLoggerWrapper(org.slf4j.LoggerFactory.getLogger(clazz));
            } else {
                INSTANCE = SimpleLogger.instance();
            }
        }
        return INSTANCE;
    }

}
