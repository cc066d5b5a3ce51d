/*
 * Holds logging settings for Logger.init: level, main and profiler log file names, maximum file
 * size as text, and backup count. Every field is set once in the constructor.
 */
package zalvovio.com.alibaba.cpc.util;

public class LogConfig {

    private final String level;

    private final String logFile;

    private final String profilerLogFile;

    private final String maxFileSize;

    /**
     * The only constructor always overwrites this initial -1.
     */
    private int maxBackupIndex = -1;

    public LogConfig(String level, String logFile, String profilerLogFile, String maxFileSize, int maxBackupIndex) {
        this.level = level;
        this.logFile = logFile;
        this.profilerLogFile = profilerLogFile;
        this.maxFileSize = maxFileSize;
        this.maxBackupIndex = maxBackupIndex;
    }

    public String getLevel() {
        return level;
    }


    public String getLogFile() {
        return logFile;
    }

    public String getProfilerLogFile() {
        return profilerLogFile;
    }

    public String getMaxFileSize() {
        return maxFileSize;
    }

    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }
}
