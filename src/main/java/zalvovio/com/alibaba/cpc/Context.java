/*
 * Static one-way flag: setShutdown turns it on, and nothing here clears it.
 */
package zalvovio.com.alibaba.cpc;

public class Context {

    private static boolean SHUTDOWN;

    public static boolean inShutdown() {
        return SHUTDOWN;
    }

    public static void setShutdown() {
        SHUTDOWN = true;
    }
}
