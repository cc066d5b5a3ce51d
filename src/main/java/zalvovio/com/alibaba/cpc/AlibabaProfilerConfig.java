package zalvovio.com.alibaba.cpc;

/**
 * Tunables of the async-profiler engine that the async-profiler recorder passes on. The values are
 * the engine's own defaults.
 */
public class AlibabaProfilerConfig {

    /**
     * The engine's default maximum Java stack depth (jstackdepth).
     */
    private static final int STACK_DEPTH = 2048;

    /**
     * The engine's default safe mode (safemode): 0, none of its stack recovery methods disabled.
     */
    private static final int SAFE_MODE = 0;

    public static int getStackDepth() {
        return STACK_DEPTH;
    }

    /**
     * The engine's spelling of the given stack walker, matched ignoring case, e.g. "VM" gives "vm".
     * A value that no StackWalker names is passed on as given.
     */
    public static String getCStack(String cstack) {
        for (StackWalker walker : StackWalker.values()) {
            if (walker.getCstack().equalsIgnoreCase(cstack)) {
                return walker.getCstack();
            }
        }
        return cstack;
    }

    public static int getSafeMode() {
        return SAFE_MODE;
    }
}
