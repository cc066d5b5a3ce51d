/*
 * Holds the profiler's settings: top-level period, delay, trigger, compression and output choices,
 * one nested section per event kind (execution, wall clock, allocation, native memory, lock, other
 * events), JFR recording options, a stack walker choice and logging options. The constructors fill
 * every field with defaults, which the setters, readFrom (through ConfigurationReader) or builder
 * can then replace. Each Feature section keeps a configured strategy and a separate resolved
 * strategy that Jackson never reads or writes, and isJFRNeedsToBeStarted may only be asked once
 * the resolved flag is true. getLogConfig fills each unset logging value from an environment
 * variable, then a system property, then a built-in default, and writes the result back into the
 * Log section. copy, equals and hashCode walk every section field by field.
 */
package zalvovio.com.alibaba.cpc;

import java.io.IOException;
import java.nio.file.Path;

import zalvovio.com.alibaba.cpc.util.LogConfig;
import zalvovio.com.alibaba.cpc.util.SimpleLogger;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Mutable settings holder with public getters and setters for each field, so Jackson annotations
 * on fields and setters decide how keys map; nested sections are separate objects that copy
 * duplicates rather than shares.
 */
public class Configuration {
    private int period;
    private int delay;
    private boolean startAtZeroSecond;
    private CompressionMode compressionMode;
    private TriggerMode triggerMode;
    private Format outputFormat;
    private String cstack;
    /**
     * Raw stack walking option as configured; callers read it through getCStack, which passes it
     * to AlibabaProfilerConfig instead of returning it unchanged.
     */
    private Execution execution;
    private WallClock wallClock;
    private Allocation allocation;
    private NativeMem nativeMem;
    private Lock lock;
    private OtherEvents otherEvents;
    /**
     * Set to true only through setResolved or copy; isJFRNeedsToBeStarted throws while it is
     * false, so whatever fills in the resolved strategies must also set this flag.
     */
    private boolean resolved;
    /**
     * Jackson accepts the key JFR as well as the property name jfr when reading; the same alias is
     * repeated on setJfr.
     */
    @JsonAlias("JFR")
    private JFR jfr;
    /**
     * Jackson accepts the key AsyncProfiler as an alternate name for this section when reading;
     * the same alias is repeated on setAp.
     */
    @JsonAlias("AsyncProfiler")
    private AsyncProfiler ap;
    private Log log;

    /**
     * Every field gets a non-null default here, so a configuration read from a file that omits a
     * section keeps these values and copy, which dereferences each section, does not hit a null.
     */
    public Configuration() {
        period = 60;
        delay = 0;
        startAtZeroSecond = false;
        compressionMode = CompressionMode.NONE;
        triggerMode = TriggerMode.PERIODIC;
        outputFormat = Format.JFR;
        cstack = "vm";
        execution = new Execution();
        wallClock = new WallClock();
        allocation = new Allocation();
        nativeMem = new NativeMem();
        lock = new Lock();
        otherEvents = new OtherEvents();
        resolved = false;
        jfr = new JFR();
        ap = new AsyncProfiler();
        log = new Log();
    }

    /**
     * Does not read jfr.stackDepth; the value comes only from AlibabaProfilerConfig, so changing
     * the JFR section's stack depth does not affect what this returns.
     */
    public int getStackDepth() {
        return AlibabaProfilerConfig.getStackDepth();
    }

    /**
     * Passes the stored cstack string to AlibabaProfilerConfig and returns its answer, so the
     * result may differ from the value given to setCstack; equals and hashCode compare this
     * returned value, not the raw field.
     */
    public String getCStack() {
        return AlibabaProfilerConfig.getCStack(cstack);
    }

    /**
     * Delegates entirely to AlibabaProfilerConfig and reads no field of this instance.
     */
    public int getSafeMode() {
        return AlibabaProfilerConfig.getSafeMode();
    }

    /**
     * Starts from a fresh default Configuration whose Log section is all unset, so the result
     * depends only on environment variables, system properties and the Log defaults.
     */
    public static LogConfig getLogConfig() {
        return getLogConfig(new Configuration());
    }

    /**
     * Mutates the given configuration: each unset Log value is filled in and stored back, so a
     * second call finds them set and skips the lookups. Precedence per value is: value already in
     * the config, then system property, then environment variable, then Log default. For example,
     * with level unset, the environment variable at debug and the system property at warn, the
     * level becomes warn.
     */
    public static LogConfig getLogConfig(Configuration config) {
        // resolve log level
        if (config.getLog().getLevel() == null) {
            // Null here means no source has supplied a level yet; it stays null only if neither
            // the environment variable nor the property is set.
            String logLevel = null;
            // read from environment variable if user not set
            if (System.getenv(SimpleLogger.LOG_LEVEL_ENV) != null) {
                logLevel = System.getenv(SimpleLogger.LOG_LEVEL_ENV);
            }
            // A set property replaces any value taken from the environment, even an empty string,
            // since only null counts as absent.
            if (System.getProperty("zalvovio.com.alibaba.cpc.log.level") != null) {
                logLevel = System.getProperty("zalvovio.com.alibaba.cpc.log.level");
            }
            // Reached only when both the environment variable and the property are missing; then
            // the built-in default applies.
            if (logLevel == null) {
                logLevel = Log.DEFAULT_LEVEL;
            }
            // Stored back into the config so later calls and the LogConfig built below see the
            // resolved value.
            config.getLog().setLevel(logLevel);
        }
        // resolve log file
        if (config.getLog().getLogFile() == null) {
            String logFile = null;
            if (System.getenv(SimpleLogger.LOG_FILE_ENV) != null) {
                logFile = System.getenv(SimpleLogger.LOG_FILE_ENV);
            }
            if (System.getProperty("zalvovio.com.alibaba.cpc.log.path") != null) {
                logFile = System.getProperty("zalvovio.com.alibaba.cpc.log.path");
            }
            if (logFile == null) {
                logFile = Log.DEFAULT_LOG_FILE;
            }
            config.getLog().setLogFile(logFile);
        }
        // resolve profiler log file
        if (config.getLog().getProfilerLogFile() == null) {
            String asyncProfilerLogFile = null;
            if (System.getenv(SimpleLogger.PROFILER_LOG_FILE_ENV) != null) {
                asyncProfilerLogFile = System.getenv(SimpleLogger.PROFILER_LOG_FILE_ENV);
            }
            if (System.getProperty("zalvovio.com.alibaba.cpc.profiler.log.path") != null) {
                asyncProfilerLogFile = System.getProperty("zalvovio.com.alibaba.cpc.profiler.log.path");
            }
            if (asyncProfilerLogFile == null) {
                asyncProfilerLogFile = Log.DEFAULT_PROFILER_LOG_FILE;
            }
            config.getLog().setProfilerLogFile(asyncProfilerLogFile);
        }
        // resolve max file size
        if (config.getLog().getMaxFileSize() == null) {
            String maxFileSize = null;
            if (System.getenv(SimpleLogger.MAX_FILE_SIZE_ENV) != null) {
                maxFileSize = System.getenv(SimpleLogger.MAX_FILE_SIZE_ENV);
            }
            if (System.getProperty("zalvovio.com.alibaba.cpc.log.maxFileSize") != null) {
                maxFileSize = System.getProperty("zalvovio.com.alibaba.cpc.log.maxFileSize");
            }
            if (maxFileSize == null) {
                maxFileSize = Log.DEFAULT_MAX_FILE_SIZE;
            }
            config.getLog().setMaxFileSize(maxFileSize);
        }
        // resolve max backup index
        if (config.getLog().getMaxBackupIndex() < 0) {
            // Starts negative so that, with no environment variable or property, the check below
            // falls through to the default.
            int maxBackupIndex = -1;
            if (System.getenv(SimpleLogger.MAX_BACKUP_INDEX_ENV) != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, which
                // escapes getLogConfig without falling back to the default.
                maxBackupIndex = Integer.parseInt(System.getenv(SimpleLogger.MAX_BACKUP_INDEX_ENV));
            }
            if (System.getProperty("zalvovio.com.alibaba.cpc.log.maxBackupIndex") != null) {
                maxBackupIndex = Integer.parseInt(System.getProperty("zalvovio.com.alibaba.cpc.log.maxBackupIndex"));
            }
            // Also catches an explicit negative from the environment or property: with the
            // variable set to -3 and no property, the index ends as the default 2 rather than -3.
            if (maxBackupIndex < 0) {
                maxBackupIndex = Log.DEFAULT_MAX_BACKUP_INDEX;
            }
            config.getLog().setMaxBackupIndex(maxBackupIndex);
        }

        // By now every Log value is non-null or non-negative unless a source supplied an empty or
        // odd string, and all five are passed to LogConfig in the order its constructor takes
        // them.
        Log log = config.getLog();
        return new LogConfig(
                log.getLevel(),
                log.getLogFile(),
                log.getProfilerLogFile(),
                log.getMaxFileSize(),
                log.getMaxBackupIndex());
    }

    /**
     * Looks only at the resolved strategies of the execution, allocation and other events
     * sections; wall clock, native memory and lock do not affect the answer. It returns true if
     * any of those three resolved to JFR.
     */
    public boolean isJFRNeedsToBeStarted() {
        // Resolved strategies start as OFF, so without this check an unresolved configuration
        // would silently answer false.
        if (!resolved) {
            throw new RuntimeException("should not reach here");
        }
        return execution.getResolvedStrategy() == Strategy.JFR
                || allocation.getResolvedStrategy() == Strategy.JFR
                || otherEvents.getResolvedStrategy() == Strategy.JFR;
    }

    /**
     * Wraps a new default Configuration, so the builder starts from the constructor defaults.
     */
    public static ConfigurationBuilder builder() {
        return new ConfigurationBuilder(new Configuration());
    }

    /**
     * Rejects null eagerly with a message instead of letting the builder fail later; the given
     * instance itself is wrapped, not a copy.
     */
    public static ConfigurationBuilder builder(Configuration configuration) {
        if (configuration == null) {
            throw new NullPointerException("Configuration should not be null");
        }
        return new ConfigurationBuilder(configuration);
    }

    /**
     * Hands the file and target type to ConfigurationReader; any IOException it throws passes
     * straight to the caller.
     */
    public static Configuration readFrom(Path path) throws IOException {
        return ConfigurationReader.read(path, Configuration.class);
    }

    /**
     * Deep enough that each nested section of the copy is a new object, so changing the copy's
     * sections leaves this instance untouched; strings and enum values are shared because they are
     * immutable. Every section of this instance must be non-null, or the getter chains here throw
     * NullPointerException.
     */
    public Configuration copy() {
        Configuration copy = new Configuration();
        copy.setPeriod(this.getPeriod());
        copy.setDelay(this.getDelay());
        copy.setStartAtZeroSecond(this.isStartAtZeroSecond());
        copy.setCompressionMode(this.getCompressionMode());
        copy.setTriggerMode(this.getTriggerMode());
        Configuration.Format outputFormat = getOutputFormat();
        copy.setOutputFormat(outputFormat);

        // Copies the raw field rather than getCStack, so the copy resolves the stack option the
        // same way this instance does instead of storing an already resolved value.
        copy.setCstack(cstack);

        // Both the configured and the resolved strategy are carried over, since the resolved one
        // is ignored by Jackson and would otherwise reset to OFF.
        Configuration.Execution execution = new Configuration.Execution();
        execution.setStrategy(this.getExecution().getStrategy());
        execution.setResolvedStrategy(this.getExecution().getResolvedStrategy());
        execution.setInterval(this.getExecution().getInterval());
        copy.setExecution(execution);

        Configuration.WallClock wallClock = new Configuration.WallClock();
        wallClock.setStrategy(this.getWallClock().getStrategy());
        wallClock.setResolvedStrategy(this.getWallClock().getResolvedStrategy());
        wallClock.setInterval(this.getWallClock().getInterval());
        wallClock.setThreadFilter(this.getWallClock().getThreadFilter());
        wallClock.setThreadsPerTick(this.getWallClock().getThreadsPerTick());
        copy.setWallClock(wallClock);

        Configuration.Allocation allocation = new Configuration.Allocation();
        allocation.setStrategy(this.getAllocation().getStrategy());
        allocation.setResolvedStrategy(this.getAllocation().getResolvedStrategy());
        allocation.setInterval(this.getAllocation().getInterval());
        allocation.setEventsLimit(this.getAllocation().getEventsLimit());
        copy.setAllocation(allocation);

        Configuration.NativeMem nativeMem = new Configuration.NativeMem();
        nativeMem.setStrategy(this.getNativeMem().getStrategy());
        nativeMem.setResolvedStrategy(this.getNativeMem().getResolvedStrategy());
        nativeMem.setInterval(this.getNativeMem().getInterval());
        copy.setNativeMem(nativeMem);

        Configuration.Lock lock = new Configuration.Lock();
        lock.setStrategy(this.getLock().getStrategy());
        lock.setResolvedStrategy(this.getLock().getResolvedStrategy());
        lock.setInterval(this.getLock().getInterval());
        copy.setLock(lock);

        Configuration.OtherEvents other = new Configuration.OtherEvents();
        other.setStrategy(this.getOtherEvents().getStrategy());
        other.setResolvedStrategy(this.getOtherEvents().getResolvedStrategy());
        copy.setOtherEvents(other);

        Configuration.JFR jfr = new Configuration.JFR();
        jfr.setMaxSize(this.getJfr().getMaxSize());
        jfr.setMaxAge(this.getJfr().getMaxAge());
        jfr.setStackDepth(this.getJfr().getStackDepth());
        jfr.setCustomSettingsPath(this.getJfr().getCustomSettingsPath());
        jfr.setOverrideSettings(this.getJfr().getOverrideSettings());
        jfr.setMandatorySettings(this.getJfr().getMandatorySettings());
        copy.setJfr(jfr);

        Configuration.AsyncProfiler asyncProfiler = new Configuration.AsyncProfiler();
        asyncProfiler.setStackWalker(this.getAp().getStackWalker());
        copy.setAp(asyncProfiler);

        Configuration.Log log = new Configuration.Log();
        log.setLevel(this.getLog().getLevel());
        log.setLogFile(this.getLog().getLogFile());
        log.setProfilerLogFile(this.getLog().getProfilerLogFile());
        log.setMaxBackupIndex(this.getLog().getMaxBackupIndex());
        log.setMaxFileSize(this.getLog().getMaxFileSize());
        copy.setLog(log);

        // The resolved flag is copied last; a copy of a resolved configuration can be asked
        // isJFRNeedsToBeStarted straight away.
        copy.setResolved(this.isResolved());
        return copy;
    }

    /**
     * Checks the configured strategy, not the resolved one, so AUTO, JFR and ASYNC_PROFILER all
     * count as enabled and only OFF does not.
     */
    private boolean isAllocationProfilingEnabled() {
        return getAllocation().getStrategy() != Strategy.OFF;
    }

    private boolean isCpuProfilerEnabled() {
        return getExecution().getStrategy() != Strategy.OFF;
    }

    private boolean isNativeMemEnabled() {
        return getNativeMem().getStrategy() != Strategy.OFF;
    }

    private boolean isLockProfilerEnabled() {
        return getLock().getStrategy() != Strategy.OFF;
    }

    /**
     * Depends only on the running JVM, not on any instance, hence static. It returns true only for
     * the listed vendor, major version and minimum update combinations; any other vendor or major
     * version gives false.
     */
    public static boolean isAsyncProfilerSafe() {
        if (JavaVersion.isOpenJDK()) {
            // For OpenJDK each branch requires both the exact major version and at least the given
            // update within it, for example 11.0.16 fails and 11.0.17 passes.
            return (JavaVersion.isJavaVersion(8) && JavaVersion.atLeast(8, 0, 352)) ||
                    (JavaVersion.isJavaVersion(11) && JavaVersion.atLeast(11, 0, 17)) ||
                    (JavaVersion.isJavaVersion(17) && JavaVersion.atLeast(17, 0, 5));
        } else if (JavaVersion.isOracleJDK()) {
            // Oracle JDK has a shorter list: no Java 8 branch, and higher minimum updates for 11
            // and 17 than the OpenJDK branch.
            return (JavaVersion.isJavaVersion(11) && JavaVersion.atLeast(11, 0, 21)) ||
                    (JavaVersion.isJavaVersion(17) && JavaVersion.atLeast(17, 0, 9));
        }
        // Reached when the JVM is neither OpenJDK nor Oracle JDK as JavaVersion reports it.
        return false;
    }

    public int getPeriod() {
        return period;
    }

    public int getDelay() {
        return delay;
    }

    public boolean isStartAtZeroSecond() {
        return startAtZeroSecond;
    }

    public CompressionMode getCompressionMode() {
        return compressionMode;
    }

    public TriggerMode getTriggerMode() {
        return triggerMode;
    }

    public Format getOutputFormat() {
        return outputFormat;
    }

    public Execution getExecution() {
        return execution;
    }

    public WallClock getWallClock() {
        return wallClock;
    }

    public Allocation getAllocation() {
        return allocation;
    }

    public NativeMem getNativeMem() {
        return nativeMem;
    }

    public Lock getLock() {
        return lock;
    }

    public OtherEvents getOtherEvents() {
        return otherEvents;
    }

    public boolean isResolved() {
        return resolved;
    }

    public JFR getJfr() {
        return jfr;
    }

    public AsyncProfiler getAp() {
        return ap;
    }

    public Log getLog() {
        return log;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setStartAtZeroSecond(boolean startAtZeroSecond) {
        this.startAtZeroSecond = startAtZeroSecond;
    }

    public void setCompressionMode(CompressionMode compressionMode) {
        this.compressionMode = compressionMode;
    }

    public void setTriggerMode(TriggerMode triggerMode) {
        this.triggerMode = triggerMode;
    }

    public void setOutputFormat(Format outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setCstack(String cstack) {
        this.cstack = cstack;
    }

    public void setExecution(Execution execution) {
        this.execution = execution;
    }

    public void setWallClock(WallClock wallClock) {
        this.wallClock = wallClock;
    }

    public void setAllocation(Allocation allocation) {
        this.allocation = allocation;
    }

    public void setNativeMem(NativeMem nativeMem) {
        this.nativeMem = nativeMem;
    }

    public void setLock(Lock lock) {
        this.lock = lock;
    }

    public void setOtherEvents(OtherEvents otherEvents) {
        this.otherEvents = otherEvents;
    }

    /**
     * Public so the resolving code and copy can set it; Jackson may also set it from a resolved
     * key since the field carries no JsonIgnore.
     */
    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    @JsonAlias("JFR")
    public void setJfr(JFR jfr) {
        this.jfr = jfr;
    }

    @JsonAlias("AsyncProfiler")
    public void setAp(AsyncProfiler ap) {
        this.ap = ap;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    /**
     * Compares every field, including the resolved flag and both strategies of each section. Two
     * configurations with the same raw cstack compare equal only if getCStack returns equal values
     * for both, since the comparison goes through that method.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Configuration)) return false;
        final Configuration other = (Configuration) o;
        // The other side's canEqual must also accept this instance, so a subclass that narrows
        // canEqual is never equal to a plain Configuration in either direction.
        if (!other.canEqual(this)) return false;
        if (this.getPeriod() != other.getPeriod()) return false;
        if (this.getDelay() != other.getDelay()) return false;
        if (this.isStartAtZeroSecond() != other.isStartAtZeroSecond()) return false;
        if (this.isResolved() != other.isResolved()) return false;
        final Object this$compressionMode = this.getCompressionMode();
        final Object other$compressionMode = other.getCompressionMode();
        if (this$compressionMode == null ? other$compressionMode != null : !this$compressionMode.equals(other$compressionMode))
            return false;
        final Object this$triggerMode = this.getTriggerMode();
        final Object other$triggerMode = other.getTriggerMode();
        if (this$triggerMode == null ? other$triggerMode != null : !this$triggerMode.equals(other$triggerMode))
            return false;
        final Object this$outputFormat = this.getOutputFormat();
        final Object other$outputFormat = other.getOutputFormat();
        if (this$outputFormat == null ? other$outputFormat != null : !this$outputFormat.equals(other$outputFormat))
            return false;
        // Uses the resolved stack option from getCStack, matching hashCode, so equal objects still
        // produce equal hashes.
        final Object this$cstack = this.getCStack();
        final Object other$cstack = other.getCStack();
        if (this$cstack == null ? other$cstack != null : !this$cstack.equals(other$cstack)) return false;
        final Object this$execution = this.getExecution();
        final Object other$execution = other.getExecution();
        if (this$execution == null ? other$execution != null : !this$execution.equals(other$execution)) return false;
        final Object this$wallClock = this.getWallClock();
        final Object other$wallClock = other.getWallClock();
        if (this$wallClock == null ? other$wallClock != null : !this$wallClock.equals(other$wallClock)) return false;
        final Object this$allocation = this.getAllocation();
        final Object other$allocation = other.getAllocation();
        if (this$allocation == null ? other$allocation != null : !this$allocation.equals(other$allocation))
            return false;
        final Object this$nativeMem = this.getNativeMem();
        final Object other$nativeMem = other.getNativeMem();
        if (this$nativeMem == null ? other$nativeMem != null : !this$nativeMem.equals(other$nativeMem)) return false;
        final Object this$lock = this.getLock();
        final Object other$lock = other.getLock();
        if (this$lock == null ? other$lock != null : !this$lock.equals(other$lock)) return false;
        final Object this$otherEvents = this.getOtherEvents();
        final Object other$otherEvents = other.getOtherEvents();
        if (this$otherEvents == null ? other$otherEvents != null : !this$otherEvents.equals(other$otherEvents))
            return false;
        final Object this$jfr = this.getJfr();
        final Object other$jfr = other.getJfr();
        if (this$jfr == null ? other$jfr != null : !this$jfr.equals(other$jfr)) return false;
        final Object this$ap = this.getAp();
        final Object other$ap = other.getAp();
        if (this$ap == null ? other$ap != null : !this$ap.equals(other$ap)) return false;
        final Object this$log = this.getLog();
        final Object other$log = other.getLog();
        if (this$log == null ? other$log != null : !this$log.equals(other$log)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Configuration;
    }

    /**
     * Folds each field into the result with multiplier 59, using the same fields and getCStack
     * value as equals so equal configurations hash alike.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getPeriod();
        result = result * PRIME + this.getDelay();
        // Booleans contribute 79 for true and 97 for false rather than 1 and 0, so a flipped flag
        // changes the hash by a larger step.
        result = result * PRIME + (this.isStartAtZeroSecond() ? 79 : 97);
        result = result * PRIME + (this.isResolved() ? 79 : 97);
        final Object $compressionMode = this.getCompressionMode();
        // A null field contributes the fixed value 43, letting null and non-null fields hash
        // differently without dereferencing null.
        result = result * PRIME + ($compressionMode == null ? 43 : $compressionMode.hashCode());
        final Object $triggerMode = this.getTriggerMode();
        result = result * PRIME + ($triggerMode == null ? 43 : $triggerMode.hashCode());
        final Object $outputFormat = this.getOutputFormat();
        result = result * PRIME + ($outputFormat == null ? 43 : $outputFormat.hashCode());
        final Object $cstack = this.getCStack();
        result = result * PRIME + ($cstack == null ? 43 : $cstack.hashCode());
        final Object $execution = this.getExecution();
        result = result * PRIME + ($execution == null ? 43 : $execution.hashCode());
        final Object $wallClock = this.getWallClock();
        result = result * PRIME + ($wallClock == null ? 43 : $wallClock.hashCode());
        final Object $allocation = this.getAllocation();
        result = result * PRIME + ($allocation == null ? 43 : $allocation.hashCode());
        final Object $nativeMem = this.getNativeMem();
        result = result * PRIME + ($nativeMem == null ? 43 : $nativeMem.hashCode());
        final Object $lock = this.getLock();
        result = result * PRIME + ($lock == null ? 43 : $lock.hashCode());
        final Object $otherEvents = this.getOtherEvents();
        result = result * PRIME + ($otherEvents == null ? 43 : $otherEvents.hashCode());
        final Object $jfr = this.getJfr();
        result = result * PRIME + ($jfr == null ? 43 : $jfr.hashCode());
        final Object $ap = this.getAp();
        result = result * PRIME + ($ap == null ? 43 : $ap.hashCode());
        final Object $log = this.getLog();
        result = result * PRIME + ($log == null ? 43 : $log.hashCode());
        return result;
    }

    /**
     * Logging options where null strings and a negative backup index mean unset; getLogConfig
     * replaces unset values and leaves set ones alone.
     */
    public static class Log {
        /**
         * Defaults used by getLogConfig only when neither the environment variable nor the system
         * property supplies a value.
         */
        public final static String DEFAULT_LEVEL = "info";
        public final static String DEFAULT_LOG_FILE = "stdout";
        public final static String DEFAULT_PROFILER_LOG_FILE = "stdout";
        public final static String DEFAULT_MAX_FILE_SIZE = "10m";
        public final static int DEFAULT_MAX_BACKUP_INDEX = 2;
        /**
         * All four string fields start as null, the unset marker that getLogConfig looks for.
         */
        private String level;
        private String logFile;
        private String profilerLogFile;
        private String maxFileSize;
        private int maxBackupIndex;

        /**
         * The index uses -1 as its unset marker because an int cannot be null; getLogConfig treats
         * any negative value the same way.
         */
        public Log() {
            maxBackupIndex = -1;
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

        public void setLevel(String level) {
            this.level = level;
        }

        public void setLogFile(String logFile) {
            this.logFile = logFile;
        }

        public void setProfilerLogFile(String profilerLogFile) {
            this.profilerLogFile = profilerLogFile;
        }

        public void setMaxFileSize(String maxFileSize) {
            this.maxFileSize = maxFileSize;
        }

        public void setMaxBackupIndex(int maxBackupIndex) {
            this.maxBackupIndex = maxBackupIndex;
        }

        /**
         * Compares the resolved values as stored, so a Log that has passed through getLogConfig
         * differs from an untouched default one.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Log)) return false;
            final Log other = (Log) o;
            if (!other.canEqual(this)) return false;
            if (this.getMaxBackupIndex() != other.getMaxBackupIndex()) return false;
            final Object this$level = this.getLevel();
            final Object other$level = other.getLevel();
            if (this$level == null ? other$level != null : !this$level.equals(other$level)) return false;
            final Object this$logFile = this.getLogFile();
            final Object other$logFile = other.getLogFile();
            if (this$logFile == null ? other$logFile != null : !this$logFile.equals(other$logFile)) return false;
            final Object this$profilerLogFile = this.getProfilerLogFile();
            final Object other$profilerLogFile = other.getProfilerLogFile();
            if (this$profilerLogFile == null ? other$profilerLogFile != null : !this$profilerLogFile.equals(other$profilerLogFile))
                return false;
            final Object this$maxFileSize = this.getMaxFileSize();
            final Object other$maxFileSize = other.getMaxFileSize();
            if (this$maxFileSize == null ? other$maxFileSize != null : !this$maxFileSize.equals(other$maxFileSize))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof Log;
        }

        /**
         * With all strings null and index -1, the hash is built from -1 followed by four
         * contributions of 43.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getMaxBackupIndex();
            final Object $level = this.getLevel();
            result = result * PRIME + ($level == null ? 43 : $level.hashCode());
            final Object $logFile = this.getLogFile();
            result = result * PRIME + ($logFile == null ? 43 : $logFile.hashCode());
            final Object $profilerLogFile = this.getProfilerLogFile();
            result = result * PRIME + ($profilerLogFile == null ? 43 : $profilerLogFile.hashCode());
            final Object $maxFileSize = this.getMaxFileSize();
            result = result * PRIME + ($maxFileSize == null ? 43 : $maxFileSize.hashCode());
            return result;
        }

    }

    /**
     * Holds only the stack walker choice; the section has no strategy of its own.
     */
    public static class AsyncProfiler {
        private StackWalker stackWalker;

        public AsyncProfiler() {
            // Defaults to StackWalker.DEFAULT, which here is this program's StackWalker type named
            // in the field, not a value computed from the JVM.
            stackWalker = StackWalker.DEFAULT;
        }

        public StackWalker getStackWalker() {
            return stackWalker;
        }

        public void setStackWalker(StackWalker stackWalker) {
            this.stackWalker = stackWalker;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof AsyncProfiler)) return false;
            final AsyncProfiler other = (AsyncProfiler) o;
            if (!other.canEqual(this)) return false;
            final Object this$stackWalker = this.getStackWalker();
            final Object other$stackWalker = other.getStackWalker();
            if (this$stackWalker == null ? other$stackWalker != null : !this$stackWalker.equals(other$stackWalker))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof AsyncProfiler;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $stackWalker = this.getStackWalker();
            result = result * PRIME + ($stackWalker == null ? 43 : $stackWalker.hashCode());
            return result;
        }

    }

    /**
     * JFR recording options with numeric limits set in an instance initializer, so every
     * construction path, including Jackson's, starts from them.
     */
    public static class JFR {
        private long maxSize;
        private long maxAge;
        private int stackDepth;
        private String customSettingsPath;
        private String overrideSettings;
        private String mandatorySettings;

        {
            // Defaults of 64 for maxSize and stackDepth and 10 for maxAge; their units are not
            // fixed anywhere in this class.
            maxSize = 64;
            maxAge = 10;
            stackDepth = 64;
        }

        /**
         * Appends one setting to mandatorySettings so that each setting ends with the platform
         * line separator. Example with separator \n: existing a=1 and argument b=2 give
         * a=1\nb=2\n.
         */
        public void appendMandatorySettings(String setting) {
            // Null or empty input is a no-op, so calling with nothing never adds a blank line.
            if (setting == null || setting.length() == 0) {
                return;
            }

            // make sure the setting ends with a newline
            final String sep = System.lineSeparator();
            // Normalizes the argument first so the stored text always ends with a separator after
            // each append.
            if (!setting.endsWith(sep)) {
                setting += sep;
            }

            // First setting: stored as is, with no leading separator.
            if (mandatorySettings == null || mandatorySettings.length() == 0) {
                mandatorySettings = setting;
                return;
            }

            // Earlier text set through setMandatorySettings may lack a trailing separator, so one
            // is inserted before the new setting to keep them on separate lines.
            if (mandatorySettings.endsWith(sep)) {
                // the previous settings ends with a newline
                mandatorySettings += setting;
            } else {
                // the previous settings doesn't end with a newline
                mandatorySettings += sep + setting;
            }
        }

        public long getMaxSize() {
            return maxSize;
        }

        public long getMaxAge() {
            return maxAge;
        }

        public int getStackDepth() {
            return stackDepth;
        }

        public String getCustomSettingsPath() {
            return customSettingsPath;
        }

        public String getOverrideSettings() {
            return overrideSettings;
        }

        public String getMandatorySettings() {
            return mandatorySettings;
        }

        public void setMaxSize(long maxSize) {
            this.maxSize = maxSize;
        }

        public void setMaxAge(long maxAge) {
            this.maxAge = maxAge;
        }

        public void setStackDepth(int stackDepth) {
            this.stackDepth = stackDepth;
        }

        public void setCustomSettingsPath(String customSettingsPath) {
            this.customSettingsPath = customSettingsPath;
        }

        public void setOverrideSettings(String overrideSettings) {
            this.overrideSettings = overrideSettings;
        }

        public void setMandatorySettings(String mandatorySettings) {
            this.mandatorySettings = mandatorySettings;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof JFR)) return false;
            final JFR other = (JFR) o;
            if (!other.canEqual(this)) return false;
            if (this.getMaxSize() != other.getMaxSize()) return false;
            if (this.getMaxAge() != other.getMaxAge()) return false;
            if (this.getStackDepth() != other.getStackDepth()) return false;
            final Object this$customSettingsPath = this.getCustomSettingsPath();
            final Object other$customSettingsPath = other.getCustomSettingsPath();
            if (this$customSettingsPath == null ? other$customSettingsPath != null : !this$customSettingsPath.equals(other$customSettingsPath))
                return false;
            final Object this$overrideSettings = this.getOverrideSettings();
            final Object other$overrideSettings = other.getOverrideSettings();
            if (this$overrideSettings == null ? other$overrideSettings != null : !this$overrideSettings.equals(other$overrideSettings))
                return false;
            final Object this$mandatorySettings = this.getMandatorySettings();
            final Object other$mandatorySettings = other.getMandatorySettings();
            if (this$mandatorySettings == null ? other$mandatorySettings != null : !this$mandatorySettings.equals(other$mandatorySettings))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof JFR;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $maxSize = this.getMaxSize();
            // Folds the 64-bit value into an int by XORing its high half into its low half; for
            // the default 64 the high half is 0, so it contributes 64.
            result = result * PRIME + (int) ($maxSize >>> 32 ^ $maxSize);
            final long $maxAge = this.getMaxAge();
            result = result * PRIME + (int) ($maxAge >>> 32 ^ $maxAge);
            result = result * PRIME + this.getStackDepth();
            final Object $customSettingsPath = this.getCustomSettingsPath();
            result = result * PRIME + ($customSettingsPath == null ? 43 : $customSettingsPath.hashCode());
            final Object $overrideSettings = this.getOverrideSettings();
            result = result * PRIME + ($overrideSettings == null ? 43 : $overrideSettings.hashCode());
            final Object $mandatorySettings = this.getMandatorySettings();
            result = result * PRIME + ($mandatorySettings == null ? 43 : $mandatorySettings.hashCode());
            return result;
        }

    }

    /**
     * Has no fields of its own; equality and hash come only from the inherited configured and
     * resolved strategies.
     */
    public static class OtherEvents extends Feature {

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof OtherEvents)) return false;
            final OtherEvents other = (OtherEvents) o;
            if (!other.canEqual(this)) return false;
            // Delegates to Feature.equals, which compares both strategies and calls canEqual again
            // on the other side.
            if (!super.equals(o)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof OtherEvents;
        }

        public int hashCode() {
            int result = super.hashCode();
            return result;
        }

    }

    /**
     * Native memory section with a single long interval, defaulting to 1024, in addition to the
     * inherited strategies.
     */
    public static class NativeMem extends Feature {
        private long interval;

        {
            // Set in an instance initializer so it applies before Jackson or a setter replaces it.
            interval = 1024;
        }

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof NativeMem)) return false;
            final NativeMem other = (NativeMem) o;
            if (!other.canEqual(this)) return false;
            if (!super.equals(o)) return false;
            if (this.getInterval() != other.getInterval()) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof NativeMem;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = super.hashCode();
            final long $interval = this.getInterval();
            // Same high-XOR-low folding as in JFR; the default 1024 fits in the low half and
            // contributes 1024.
            result = result * PRIME + (int) ($interval >>> 32 ^ $interval);
            return result;
        }

    }

    /**
     * Lock section with an int interval, defaulting to 20, in addition to the inherited
     * strategies; unlike the other intervals it is an int, so its hash adds it directly.
     */
    public static class Lock extends Feature {
        private int interval;

        {
            interval = 20;
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Lock)) return false;
            final Lock other = (Lock) o;
            if (!other.canEqual(this)) return false;
            if (!super.equals(o)) return false;
            if (this.getInterval() != other.getInterval()) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof Lock;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = super.hashCode();
            result = result * PRIME + this.getInterval();
            return result;
        }

    }

    /**
     * Allocation section with a long interval defaulting to 2048 and an events limit defaulting to
     * 0; both take part in equals, hashCode and copy.
     */
    public static class Allocation extends Feature {
        private long interval;
        private int eventsLimit;

        {
            interval = 2048;
            eventsLimit = 0;
        }

        public long getInterval() {
            return interval;
        }

        public int getEventsLimit() {
            return eventsLimit;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public void setEventsLimit(int eventsLimit) {
            this.eventsLimit = eventsLimit;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Allocation)) return false;
            final Allocation other = (Allocation) o;
            if (!other.canEqual(this)) return false;
            if (!super.equals(o)) return false;
            if (this.getInterval() != other.getInterval()) return false;
            if (this.getEventsLimit() != other.getEventsLimit()) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof Allocation;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = super.hashCode();
            final long $interval = this.getInterval();
            result = result * PRIME + (int) ($interval >>> 32 ^ $interval);
            result = result * PRIME + this.getEventsLimit();
            return result;
        }

    }

    /**
     * Wall clock section with a long interval, a thread filter string and a threads-per-tick
     * count; all three plus the inherited strategies take part in equals, hashCode and copy.
     */
    public static class WallClock extends Feature {
        private long interval;
        private String threadFilter;
        private int threadsPerTick;

        {
            interval = 20;
            // Default filter is the string 0; it is kept and compared as text, and nothing in this
            // class parses it.
            threadFilter = "0";
            threadsPerTick = 8;
        }

        public long getInterval() {
            return interval;
        }

        public String getThreadFilter() {
            return threadFilter;
        }

        public int getThreadsPerTick() {
            return threadsPerTick;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public void setThreadFilter(String threadFilter) {
            this.threadFilter = threadFilter;
        }

        public void setThreadsPerTick(int threadsPerTick) {
            this.threadsPerTick = threadsPerTick;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof WallClock)) return false;
            final WallClock other = (WallClock) o;
            if (!other.canEqual(this)) return false;
            if (!super.equals(o)) return false;
            if (this.getInterval() != other.getInterval()) return false;
            if (this.getThreadsPerTick() != other.getThreadsPerTick()) return false;
            final Object this$threadFilter = this.getThreadFilter();
            final Object other$threadFilter = other.getThreadFilter();
            if (this$threadFilter == null ? other$threadFilter != null : !this$threadFilter.equals(other$threadFilter))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof WallClock;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = super.hashCode();
            final long $interval = this.getInterval();
            result = result * PRIME + (int) ($interval >>> 32 ^ $interval);
            result = result * PRIME + this.getThreadsPerTick();
            final Object $threadFilter = this.getThreadFilter();
            result = result * PRIME + ($threadFilter == null ? 43 : $threadFilter.hashCode());
            return result;
        }

    }

    /**
     * Execution section with a long interval defaulting to 10; its resolved strategy is one of the
     * three checked by isJFRNeedsToBeStarted.
     */
    public static class Execution extends Feature {
        private long interval;

        {
            interval = 10;
        }

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Execution)) return false;
            final Execution other = (Execution) o;
            if (!other.canEqual(this)) return false;
            if (!super.equals(o)) return false;
            if (this.getInterval() != other.getInterval()) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof Execution;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = super.hashCode();
            final long $interval = this.getInterval();
            result = result * PRIME + (int) ($interval >>> 32 ^ $interval);
            return result;
        }

    }

    /**
     * Base of every event section: a configured strategy read from the configuration and a
     * resolved strategy filled in by code outside this class. Package-private, so sections are
     * reached through their public subclasses.
     */
    static abstract class Feature {
        private Strategy strategy;
        /**
         * Excluded from Jackson reading and writing, so a configuration file cannot preset it and
         * it must be set in code.
         */
        @JsonIgnore
        private Strategy resolvedStrategy;

        {
            // Both strategies start OFF, so a section left out of the file is disabled and not
            // resolved to anything.
            strategy = Strategy.OFF;
            resolvedStrategy = Strategy.OFF;
        }

        public Strategy getStrategy() {
            return strategy;
        }

        public Strategy getResolvedStrategy() {
            return resolvedStrategy;
        }

        public void setStrategy(Strategy strategy) {
            this.strategy = strategy;
        }

        @JsonIgnore
        public void setResolvedStrategy(Strategy resolvedStrategy) {
            this.resolvedStrategy = resolvedStrategy;
        }

        /**
         * Subclass equals methods call this after their own type check, so two sections are equal
         * only if both the configured and the resolved strategies match as well as the subclass
         * fields.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Feature)) return false;
            final Feature other = (Feature) o;
            // Asking the other object's canEqual keeps equality symmetric when a subclass
            // overrides canEqual to accept only its own type.
            if (!other.canEqual(this)) return false;
            final Object this$strategy = this.getStrategy();
            final Object other$strategy = other.getStrategy();
            if (this$strategy == null ? other$strategy != null : !this$strategy.equals(other$strategy)) return false;
            final Object this$resolvedStrategy = this.getResolvedStrategy();
            final Object other$resolvedStrategy = other.getResolvedStrategy();
            if (this$resolvedStrategy == null ? other$resolvedStrategy != null : !this$resolvedStrategy.equals(other$resolvedStrategy))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof Feature;
        }

        /**
         * Subclasses start from this result and fold their own fields on top, keeping hashCode
         * consistent with the layered equals.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $strategy = this.getStrategy();
            result = result * PRIME + ($strategy == null ? 43 : $strategy.hashCode());
            final Object $resolvedStrategy = this.getResolvedStrategy();
            result = result * PRIME + ($resolvedStrategy == null ? 43 : $resolvedStrategy.hashCode());
            return result;
        }

    }

    /**
     * AUTO, JFR and ASYNC_PROFILER are choices a section can be configured with; OFF disables it
     * and is the default for both configured and resolved strategies.
     */
    public enum Strategy {
        AUTO,
        JFR,
        ASYNC_PROFILER,
        OFF
    }

    /**
     * Output formats for profiling results; a new Configuration uses JFR.
     */
    public enum Format {
        JFR,
        COLLAPSED_WITH_SAMPLES,
        COLLAPSED_WITH_TOTAL
    }

}
