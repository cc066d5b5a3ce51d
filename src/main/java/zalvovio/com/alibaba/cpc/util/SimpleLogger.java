/*
 * A process-wide logger: instance() hands out one shared object, init applies a level, size limit,
 * backup count and target path, and the log methods fill "{}" placeholders, filter by level and
 * write timestamped lines. If a path was configured, output is appended to that file. Otherwise it
 * goes to System.err for ERROR and System.out for the rest, but only when stdout logging is
 * switched on; if not, it is dropped. The file target rolls over by size, shifting numbered
 * backups. Writing, closing, init and rollover all take the instance lock, while the level is a
 * static shared by the whole class.
 */
package zalvovio.com.alibaba.cpc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提供简单的日志功能
 *
 */
public class SimpleLogger implements Logger{
    
    /**
     * Placeholder that log replaces, left to right, with the next argument's string form, or with
     * "-" once the arguments run out.
     */
    final static String DELIM_STR = "{}";
    
    /**
     * A log path equal to this value opens no file, leaving output to the stdout fallback.
     */
    public static final String STDOUT = "stdout";
    
    /**
     * The name of configuration properties
     */
    public static final String LOG_LEVEL = "zalvovio.com.alibaba.cpc.log.level";
    /**
     * Environment-variable form of the property name: dots become underscores and letters are
     * upper-cased, e.g. ZALVOVIO_COM_ALIBABA_CPC_LOG_LEVEL.
     */
    public static final String LOG_LEVEL_ENV = LOG_LEVEL.replace(".", "_").toUpperCase();
    public static final String LOG_FILE = "zalvovio.com.alibaba.cpc.log.path";
    public static final String LOG_FILE_ENV = LOG_FILE.replace(".", "_").toUpperCase();
    public static final String PROFILER_LOG_FILE = "zalvovio.com.alibaba.cpc.profiler.log.path";
    public static final String PROFILER_LOG_FILE_ENV = PROFILER_LOG_FILE.replace(".", "_").toUpperCase();
    public static final String MAX_BACKUP_INDEX = "zalvovio.com.alibaba.cpc.log.maxBackupIndex";
    public static final String MAX_BACKUP_INDEX_ENV = MAX_BACKUP_INDEX.replace(".", "_").toUpperCase();
    public static final String MAX_FILE_SIZE = "zalvovio.com.alibaba.cpc.log.maxFileSize";
    public static final String MAX_FILE_SIZE_ENV = MAX_FILE_SIZE.replace(".", "_").toUpperCase();
    
    /**
     * The Log level
     */
    private static Level LEVEL = Level.INFO;
    
    /**
     * Rollover threshold, 10 MiB (10,485,760) by default; init replaces it only when parseMaxSize
     * yields a non-zero value.
     */
    private long maxFileSize = 10 * 1024L * 1024;
    /**
     * How many numbered backups (name.1 to name.N) rollOver keeps; zero or less means the live
     * file is simply reopened empty.
     */
    private int  maxBackupIndex = 2;
    private String fileName;
    
    /**
     *  PrintStream to output log messages.
     *
     * @see #logToStdout
     */
    private PrintStream PS;
    
    /**
     *  The count of recorded bytes    
     */
    private long count;
    
    /**
     * The instance of Logger
     */
    private static SimpleLogger INSTANCE = null;
    
    /**
     * Static, so one setting covers every caller; decide consults it only when no file stream is
     * open.
     */
    private static boolean logToStdout = false;
    
    public static synchronized SimpleLogger instance() {
        if (INSTANCE == null) {
            INSTANCE = new SimpleLogger();
        }
        // Refreshed on every call, not only the first, from the CP_LOG_TO_STDOUT environment
        // variable ("true" in any case) or the cpLogToStdout system property.
        logToStdout = "true".equalsIgnoreCase(System.getenv("CP_LOG_TO_STDOUT")) ||
                Boolean.getBoolean("cpLogToStdout");
        return INSTANCE;
    }
    
    private SimpleLogger() {
        
    }
    
    /**
     * Nulls the stream after closing so decide stops using it; a second call does nothing.
     */
    @Override
    public synchronized void close() {
        if (PS != null) {
            PS.close();
            PS = null;
        }
    }
    /**
     * Applies settings in order: level, size limit, backup count, then the output target. Any
     * earlier stream is closed first, and a null, blank or "stdout" path leaves no file open.
     * Failures, such as an unwritable path or a size string too long for a long, are printed to
     * System.err and not thrown, so settings applied before the failure stay in effect.
     */
    @Override
    public synchronized void init(LogConfig configuration) {
        try {
            // LEVEL is static, so this changes filtering for the whole class; a null or
            // unrecognised name gives ERROR.
            LEVEL = Level.init(configuration.getLevel());
            long size = parseMaxSize(configuration.getMaxFileSize());
            if (size != 0) {
                this.maxFileSize = size;
            }
            this.maxBackupIndex = configuration.getMaxBackupIndex();
            String logPath = configuration.getLogFile(); 
            
            close();
            fileName = null;
            count = 0;
            if (logPath != null && logPath.trim().length() > 0 
                    && !STDOUT.equals(logPath)) {
                File file = new File(logPath).getParentFile();
                if (file != null &&!file.exists()) {
                    file.mkdirs();
                }
                File logFile = new File(logPath);
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                this.fileName = logPath;
                
                // Opened in append mode, so existing content is kept across re-initialisation.
                PS = new PrintStream(new FileOutputStream(logFile, true));
                // Counting starts at the existing size, so with a 10 MiB limit a file already
                // holding 9 MiB rolls over after about 1 MiB more output.
                count = logFile.length();
            }
        } catch (Throwable t) {
            System.err.println("Failed to init Simpler Logger");
            t.printStackTrace();
        }
        
    }
    /**
     * Lower-cases the input, then expects digits, optional whitespace and an optional unit. No
     * unit means bytes, k or kb means times 1024, m or mb means times 1024 twice, so "20 MB" gives
     * 20,971,520. Null, empty, any other unit such as "1g", or any other shape gives 0.
     */
    public static long parseMaxSize(String maxFileSizeStr) {
        if (maxFileSizeStr == null || maxFileSizeStr.length() == 0) return 0;
        
        maxFileSizeStr = maxFileSizeStr.toLowerCase();
        Pattern p = Pattern.compile("(\\d+)\\s*([a-zA-Z]*)");
        Matcher m = p.matcher(maxFileSizeStr);
        if (m.matches() && m.groupCount() == 2) {
            long base = Long.parseLong(m.group(1));
            if (m.group(2) == null || "".equals(m.group(2))) return base;
            String unit = m.group(2);
            if ("k".equals(unit) || "kb".equals(unit)) {
                return base * 1024;
            } else if ("m".equals(unit) || "mb".equals(unit)) {
                return base * 1024 * 1024;
            }
        }
        return 0;
    }
    private String toString(Object o) {
        return o == null ? "null" : o.toString();
    }
    /**
     * Checks the level before any formatting, so disabled calls do no string work. A Throwable in
     * the last argument slot is kept out of placeholder filling and printed as a stack trace after
     * the message.
     */
    private void log(Level level, String format, Object... arguments) {
        if (!isLevelEnabled(level)) return;
        
        if (format == null) {
            format = "null";
        }
        
        try {
            int lastArgIndex = arguments.length - 1;
            boolean hasThrowable = false;
            // For log(ERROR, "x {} y {}", 5, e) the output is "x 5 y -" followed by e's trace.
            if (lastArgIndex >= 0 && arguments[lastArgIndex] instanceof Throwable) {
                lastArgIndex--;
                hasThrowable = true;
            }
            
            StringBuilder sb = new StringBuilder(format.length() + 64);
            int from = 0, index;
            int argIndex = 0; 
            String output;
            while (true) {
                if ((index = format.indexOf(DELIM_STR, from)) == -1) {
                    // With no placeholder at all, the format is used as is and the builder is
                    // skipped.
                    if (from == 0) {
                        output = format;
                    } else {
                        sb.append(format, from, format.length());
                        output = sb.toString();
                    }
                    break;
                }
                
                if (index > from) {
                    sb.append(format, from, index);
                }
                
                if (argIndex <= lastArgIndex) {
                    sb.append(toString(arguments[argIndex++]));
                } else {
                    sb.append("-");
                }
                
                // Skips past the "{}".
                from = index + DELIM_STR.length();
                // A placeholder at the very end stops here; otherwise the next pass appends the
                // text after the last placeholder.
                if (from >= format.length()) {
                    output = sb.toString();
                    break;
                }
            }
            
            StringBuilder b = new StringBuilder();
            // An empty message writes no header line, but a Throwable is still printed on its own.
            if (output.length() > 0) {
                // A fresh SimpleDateFormat is made per call, since that class is not safe to share
                // between threads.
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                b.append(date + " [" + Thread.currentThread().getName() + "] [" + level.name() + "] " + output + "\n");
            }
            if (hasThrowable) {
                final Throwable t = (Throwable) arguments[arguments.length - 1];
                b.append(t.toString()).append("\n");
    
                for (final StackTraceElement traceElement : t.getStackTrace()) {
                    b.append("\tat " + traceElement).append("\n");
                }
            }

            if (b.length() > 0) {
                // Choosing the stream, writing, counting and rolling over happen under one lock.
                // Lines from different threads therefore do not interleave, and no write reaches a
                // stream that rollOver, close or init is swapping.
                synchronized (this) {
                    PrintStream s = decide(level);
                    if (s != null) {
                        s.print(b);
                        // Grows by the number of characters appended; this is the figure compared
                        // with maxFileSize.
                        count += b.length();
                        // Only a file stream rolls over; stdout output also adds to count but
                        // never triggers it.
                        if (PS != null && count >= maxFileSize) {
                            rollOver();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Logging failures go to System.err and are never passed back to the caller.
            System.err.println("Failed to print log");
            t.printStackTrace(System.err);
        }
    }
    
    /**
     * Runs with the instance lock held. With maxBackupIndex 2, name.2 is deleted, name.1 becomes
     * name.2, name becomes name.1, and name is opened again empty. A failed delete or rename skips
     * the remaining shifts.
     */
    private void rollOver() {
        // Closes the stream first, so the file it writes to can be renamed and then reopened.
        close();
        boolean renameSucceeded = true;
        // If maxBackups <= 0, then there is no file renaming to be done.
        if (maxBackupIndex > 0) {
    
          // Delete the oldest file.
          File file = new File(fileName + '.' + maxBackupIndex);
          if (file.exists())
            renameSucceeded = file.delete();
    
          // Map {(maxBackupIndex - 1), ..., 2, 1} to {maxBackupIndex, ..., 3, 2}
          for (int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {
            file = new File(fileName + "." + i);
            if (file.exists()) {
              File target = new File(
                      fileName + '.' + (i + 1));
              renameSucceeded = file.renameTo(target);
            }
          }
    
          if (renameSucceeded) {
            // Rename fileName to fileName.1
            File target = new File(fileName + "." + 1);
    
            file = new File(fileName);
            if (file.exists())
            renameSucceeded = file.renameTo(target);
          }
        }
    
        // Opened without append, so the live file starts empty; if opening fails, PS stays null
        // and later writes go wherever decide sends them.
        try {
          PS = new PrintStream(new FileOutputStream(fileName));
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Counting restarts from zero for the new file.
        count = 0;
    }
    
    /**
     * An open file wins. Otherwise, in stdout mode, ERROR goes to System.err and other levels to
     * System.out; failing both, it returns null and log drops the message.
     */
    private PrintStream decide(Level level) {
        return PS != null ? PS :
            logToStdout ?
                (level == Level.ERROR ? System.err : System.out) : null;
    }

    /**
     * Declaration order is the severity order that isEnabled compares by ordinal; OFF is last, so
     * with LEVEL at OFF no message passes.
     */
    enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        OFF;
        static Level DEFAULT = ERROR;
        /**
         * Matches names ignoring case; a null or unknown name returns DEFAULT.
         */
        static Level init(String level) {
            for (Level l : values()) {
                if (l.name().equalsIgnoreCase(level)) return l;
            }
            return DEFAULT;
        }
    }
    
    @Override
    public void info(String format, Object... arguments) {
        log(Level.INFO, format, arguments);
    }
    @Override
    public void warn(String format, Object... arguments) {
        log(Level.WARN, format, arguments);
    }
    @Override
    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }
    
    /**
     * Goes through the same formatting with no arguments, so each "{}" in the message prints as
     * "-".
     */
    @Override
    public void debug(String message) {
        log(Level.DEBUG, message);
    }
    @Override
    public void debug(String format, Object... arguments) {
        log(Level.DEBUG, format, arguments);
    }
    /**
     * The throwable becomes the only argument, so it is printed as a stack trace rather than
     * filling a placeholder.
     */
    @Override
    public void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }
    @Override
    public void error(String message, Object... arguments) {
        log(Level.ERROR, message, arguments);
    }

    private boolean isLevelEnabled(Level level) {
        return isEnabled(level);
    }
    
    /**
     * A message passes when its level is at or above LEVEL, e.g. WARN passes under INFO but DEBUG
     * does not.
     */
    private static boolean isEnabled(Level level) {
        return LEVEL.ordinal() <= level.ordinal();
    }
    public static String getLevel() {
        return LEVEL.name();
    }
}
