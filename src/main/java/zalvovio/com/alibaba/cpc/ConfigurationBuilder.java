/*
 * Fluent builder that edits one Configuration in place. Each setter returns this so calls chain,
 * and build hands back that same instance. Feature sections (execution, wall clock, native memory,
 * lock, allocation, other events, JFR, async-profiler) are created lazily by private accessors the
 * first time a setter touches them, so untouched sections keep whatever the Configuration already
 * holds. Log settings go straight through getLog with no lazy creation. The builder only records
 * requested strategies; ConfigProcessor turns them into resolved ones.
 */
package zalvovio.com.alibaba.cpc;

public class ConfigurationBuilder {
    /**
     * The one object all setters mutate. Because build returns it directly, calls made after build
     * still change the configuration already handed out.
     */
    protected final Configuration configuration;

    /**
     * Wraps an existing configuration, so every setter edits the caller's object rather than a
     * copy.
     */
    public ConfigurationBuilder(Configuration configuration) {
        this.configuration = configuration;
    }

    public static ConfigurationBuilder newInstance() {
        return new ConfigurationBuilder();
    }

    public ConfigurationBuilder() {
        this.configuration = new Configuration();
    }

    public ConfigurationBuilder period(int period) {
        configuration.setPeriod(period);
        return this;
    }

    public ConfigurationBuilder delay(int delay) {
        configuration.setDelay(delay);
        return this;
    }

    public ConfigurationBuilder startAtZeroSecond(boolean startAtZeroSecond) {
        configuration.setStartAtZeroSecond(startAtZeroSecond);
        return this;
    }

    public ConfigurationBuilder compressionMode(CompressionMode compressionMode) {
        configuration.setCompressionMode(compressionMode);
        return this;
    }

    public ConfigurationBuilder triggerMode(TriggerMode triggerMode) {
        configuration.setTriggerMode(triggerMode);
        return this;
    }

    public ConfigurationBuilder outputFormat(Configuration.Format format) {
        configuration.setOutputFormat(format);
        return this;
    }

    public ConfigurationBuilder cstack(String walker) {
        configuration.setCstack(walker);
        return this;
    }

    /**
     * Lazily creates the section on first use and returns the stored one afterwards. Repeated
     * calls, such as executionStrategy then executionInterval, therefore accumulate on one object.
     */
    private Configuration.Execution execution() {
        if (configuration.getExecution() == null) {
            configuration.setExecution(new Configuration.Execution());
        }
        return configuration.getExecution();
    }

    private Configuration.WallClock wallClock() {
        if (configuration.getWallClock() == null) {
            configuration.setWallClock(new Configuration.WallClock());
        }
        return configuration.getWallClock();
    }

    private Configuration.NativeMem nativeMem() {
        if (configuration.getNativeMem() == null) {
            configuration.setNativeMem(new Configuration.NativeMem());
        }
        return configuration.getNativeMem();
    }

    private Configuration.Lock lock() {
        if (configuration.getLock() == null) {
            configuration.setLock(new Configuration.Lock());
        }
        return configuration.getLock();
    }

    /**
     * A non-AUTO strategy set here is copied through as-is by ConfigProcessor's execution
     * resolver, without an availability check.
     */
    public ConfigurationBuilder executionStrategy(Configuration.Strategy strategy) {
        execution().setStrategy(strategy);
        return this;
    }

    /**
     * AUTO lets ConfigProcessor choose async-profiler, then JFR, then off, depending on what is
     * available.
     */
    public ConfigurationBuilder enableExecution() {
        execution().setStrategy(Configuration.Strategy.AUTO);
        return this;
    }

    public ConfigurationBuilder executionInterval(long interval) {
        execution().setInterval(interval);
        return this;
    }

    public ConfigurationBuilder wallClockStrategy(Configuration.Strategy strategy) {
        wallClock().setStrategy(strategy);
        return this;
    }

    public ConfigurationBuilder wallClockThreadsPerTick(int threadsPerTick) {
        wallClock().setThreadsPerTick(threadsPerTick);
        return this;
    }

    public ConfigurationBuilder enableWallClock() {
        wallClock().setStrategy(Configuration.Strategy.AUTO);
        return this;
    }

    /**
     * Requests async-profiler directly instead of AUTO. ConfigProcessor's shared resolve keeps it
     * even when async-profiler is not safe, whereas AUTO would fall back to off. The vendor check
     * can still force it off.
     */
    public ConfigurationBuilder enableNativeMem() {
        nativeMem().setStrategy(Configuration.Strategy.ASYNC_PROFILER);
        return this;
    }

    public ConfigurationBuilder nativeMemStrategy(Configuration.Strategy strategy) {
        nativeMem().setStrategy(strategy);
        return this;
    }

    public ConfigurationBuilder nativeMemInterval(long interval) {
        nativeMem().setInterval(interval);
        return this;
    }

    public ConfigurationBuilder lockStrategy(Configuration.Strategy strategy) {
        lock().setStrategy(strategy);
        return this;
    }

    /**
     * AUTO here resolves to async-profiler when safe, otherwise off. Lock has no JFR fallback.
     */
    public ConfigurationBuilder enableLock() {
        lock().setStrategy(Configuration.Strategy.AUTO);
        return this;
    }

    public ConfigurationBuilder lockInterval(int lockInterval) {
        lock().setInterval(lockInterval);
        return this;
    }

    public ConfigurationBuilder wallClockInterval(long wallClockInterval) {
        wallClock().setInterval(wallClockInterval);
        return this;
    }

    public ConfigurationBuilder wallClockFilter(String filter) {
        wallClock().setThreadFilter(filter);
        return this;
    }

    private Configuration.Allocation allocation() {
        if (configuration.getAllocation() == null) {
            configuration.setAllocation(new Configuration.Allocation());
        }
        return configuration.getAllocation();
    }

    private Configuration.OtherEvents otherEvents() {
        if (configuration.getOtherEvents() == null) {
            configuration.setOtherEvents(new Configuration.OtherEvents());
        }
        return configuration.getOtherEvents();
    }

    public ConfigurationBuilder allocationStrategy(Configuration.Strategy strategy) {
        allocation().setStrategy(strategy);
        return this;
    }

    public ConfigurationBuilder enableAllocation() {
        allocation().setStrategy(Configuration.Strategy.AUTO);
        return this;
    }

    public ConfigurationBuilder allocationInterval(long allocInterval) {
        allocation().setInterval(allocInterval);
        return this;
    }

    /**
     * The check runs before allocation() is called, so a rejected value leaves the configuration
     * untouched. Zero is accepted.
     */
    public ConfigurationBuilder allocationEventsLimit(int allocEventsLimit) {
        if (allocEventsLimit < 0) {
            throw new RuntimeException("allocation events limit should not be less than 0");
        }
        allocation().setEventsLimit(allocEventsLimit);
        return this;
    }

    public ConfigurationBuilder otherEventsStrategy(Configuration.Strategy strategy) {
        otherEvents().setStrategy(strategy);
        return this;
    }

    /**
     * AUTO for other events resolves to JFR when the JFR recorder is available, otherwise off.
     */
    public ConfigurationBuilder enableOtherEvents() {
        otherEvents().setStrategy(Configuration.Strategy.AUTO);
        return this;
    }

    /**
     * Same lazy-creation pattern as the feature accessors, for the JFR settings section.
     */
    private Configuration.JFR jfr() {
        if (configuration.getJfr() == null) {
            configuration.setJfr(new Configuration.JFR());
        }
        return configuration.getJfr();
    }

    private Configuration.AsyncProfiler ap() {
        if (configuration.getAp() == null) {
            configuration.setAp(new Configuration.AsyncProfiler());
        }
        return configuration.getAp();
    }

    public ConfigurationBuilder jfrMaxSize(long maxSize) {
        jfr().setMaxSize(maxSize);
        return this;
    }

    public ConfigurationBuilder jfrMaxAge(long maxAge) {
        jfr().setMaxAge(maxAge);
        return this;
    }

    public ConfigurationBuilder jfrStackDepth(int depth) {
        jfr().setStackDepth(depth);
        return this;
    }

    public ConfigurationBuilder jfrCustomSettingsPath(String customConfig) {
        jfr().setCustomSettingsPath(customConfig);
        return this;
    }

    public ConfigurationBuilder jfrOverrideSettings(String settings) {
        jfr().setOverrideSettings(settings);
        return this;
    }

    public ConfigurationBuilder jfrMandatorySettings(String settings) {
        jfr().setMandatorySettings(settings);
        return this;
    }

    /**
     * Unlike the section accessors, getLog is used directly, so these setters rely on the
     * Configuration already holding a log section.
     */
    public ConfigurationBuilder logLevel(String level) {
        configuration.getLog().setLevel(level);
        return this;
    }

    public ConfigurationBuilder cpcLogFile(String cpcLogFile) {
        configuration.getLog().setLogFile(cpcLogFile);
        return this;
    }

    public ConfigurationBuilder asyncProfilerLogFile(String asyncProfilerLogFile) {
        configuration.getLog().setProfilerLogFile(asyncProfilerLogFile);
        return this;
    }

    public ConfigurationBuilder maxLogFileSize(String maxLogFileSize) {
        configuration.getLog().setMaxFileSize(maxLogFileSize);
        return this;
    }

    public ConfigurationBuilder maxLogBackupIndex(int maxLogBackupIndex) {
        configuration.getLog().setMaxBackupIndex(maxLogBackupIndex);
        return this;
    }

    /**
     * Returns the live instance rather than a snapshot, and resolves nothing.
     */
    public Configuration build() {
        return configuration;
    }
}
