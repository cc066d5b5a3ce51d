package zalvovio.com.alibaba.cpc.util;

/**
 * The Logger used when slf4j is enabled: every call goes to the wrapped slf4j logger, whose
 * backend the host program configures, so init and close leave it as it is.
 */
public class SLFLoggerWrapper implements Logger {

    private final org.slf4j.Logger logger;

    public SLFLoggerWrapper(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }

    @Override
    public void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public void debug(String s) {
        logger.debug(s);
    }

    @Override
    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    @Override
    public void error(String s, Throwable t) {
        logger.error(s, t);
    }

    @Override
    public void error(String format, Object... arguments) {
        logger.error(format, arguments);
    }

    @Override
    public void init(LogConfig config) {
        logger.debug("Logging through slf4j, level and file are set by its backend");
    }

    @Override
    public void close() {
        logger.debug("slf4j logger is closed by its backend");
    }
}
