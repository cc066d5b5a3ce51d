/*
 * Logging contract used across the package: level methods with format arguments, a debug-enabled
 * check, init from a LogConfig, and close inherited from Closeable.
 */
package zalvovio.com.alibaba.cpc.util;

import java.io.Closeable;

public interface Logger extends Closeable {


    void info(String format, Object... arguments);

    void warn(String format, Object... arguments);

    boolean isDebugEnabled();

    void debug(String s);

    void debug(String format, Object... args);

    void error(String s, Throwable t);

    void error(String format, Object... arguments);

    void init(LogConfig config);

}
