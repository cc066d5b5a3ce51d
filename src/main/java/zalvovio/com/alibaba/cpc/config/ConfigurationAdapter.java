/*
 * Builds an AgentConfiguration by reading every setting as a string from a ConfigProvider and
 * converting it to the field's type. build first fills the general profiling sections (timing,
 * event kinds, JFR, async-profiler, logging) through copyConfiguration. It then fills the agent
 * section (upload, OSS, file limits) through copyAgentConfiguration. Each getter queries the
 * provider afresh and supplies the default used when no source has the key. Conversion is strict:
 * a non-numeric integer or an unknown enum name throws during build, so no object is returned.
 */
package zalvovio.com.alibaba.cpc.config;

import zalvovio.com.alibaba.cpc.AgentConfiguration;
import zalvovio.com.alibaba.cpc.CompressionMode;
import zalvovio.com.alibaba.cpc.Configuration;
import zalvovio.com.alibaba.cpc.StackWalker;
import zalvovio.com.alibaba.cpc.TriggerMode;
import zalvovio.com.alibaba.cpc.util.UnitConverter;

/**
 * 通过key value 的方式adaptor 一个AgentConfiguration
 */
public class ConfigurationAdapter {

    /**
     * Supplies every raw string; its source order decides which value wins.
     */
    private final ConfigProvider provider;

    public ConfigurationAdapter(ConfigProvider provider) {
        this.provider = provider;
    }

    /**
     * copyConfiguration accepts the new object as a Configuration, so AgentConfiguration is a
     * subtype of it. Both steps fill the same object.
     */
    public AgentConfiguration build() {
        AgentConfiguration agentConf = new AgentConfiguration();
        //先建一个agentConfiguration  后copy 整个对象
        copyConfiguration(agentConf);
        copyAgentConfiguration(agentConf);
        return agentConf;
    }

    private void copyAgentConfiguration(final AgentConfiguration copy) {
        // The agent section is not created here but taken from the object and filled in place, so
        // getAgent must return a non-null section on a fresh AgentConfiguration.
        AgentConfiguration.Agent agent = copy.getAgent();
        agent.setAppName(getAppName());
        agent.setUploadServer(getUploadServer());
        agent.setProfilerName(getProfilerName());
        agent.setOssEndpoint(getOssEndpoint());
        agent.setOssKey(getOssKey());
        agent.setOssSecret(getOssSecret());
        agent.setOssBucket(getOssBucket());
        agent.setDestination(getDestination());
        agent.setTraceGetResource(isTraceGetResource());
        agent.setDumpAsmResult(isDumpAsmResult());
        agent.setAsmDumpPath(getAsmDumpPath());
        agent.setTimeout(getTimeout());
        agent.setIngestMaxTries(getIngestMaxTries());
        // The size is stored as raw text (default "64m"), unlike the JFR max size, which is
        // converted first.
        agent.setMaxFileSize(getAgentMaxProfileSize());
        agent.setMaxFileNumber(getAgentMaxProfileNumber());
    }
    //copy到当前的 configuration
    private void copyConfiguration(final Configuration copy) {
        copy.setPeriod(getPeriod());
        copy.setDelay(getDelay());
        copy.setStartAtZeroSecond(isStartAtZeroSecond());
        copy.setCompressionMode(getCompressionMode());
        copy.setTriggerMode(getTriggerMode());
        copy.setOutputFormat(getOutputFormat());

        // Each section is a new object that replaces whatever section copy held before.
        Configuration.Execution execution = new Configuration.Execution();
        execution.setStrategy(getExecutionStrategy());
        execution.setInterval(getExecutionInterval());
        copy.setExecution(execution);

        Configuration.WallClock wallClock = new Configuration.WallClock();
        wallClock.setStrategy(getWallClockStrategy());
        wallClock.setInterval(getWallClockInterval());
        wallClock.setThreadFilter(getWallClockThreadFilter());
        copy.setWallClock(wallClock);

        Configuration.Allocation allocation = new Configuration.Allocation();
        allocation.setStrategy(getAllocationStrategy());
        allocation.setInterval(getAllocationInterval());
        copy.setAllocation(allocation);

        Configuration.Lock lock = new Configuration.Lock();
        lock.setStrategy(getLockStrategy());
        lock.setInterval(getLockInterval());
        copy.setLock(lock);

        Configuration.NativeMem nativeMem = new Configuration.NativeMem();
        nativeMem.setStrategy(getNativeMemStrategy());
        nativeMem.setInterval(getNativeMemInterval());
        copy.setNativeMem(nativeMem);

        Configuration.OtherEvents other = new Configuration.OtherEvents();
        other.setStrategy(getOtherEventsStrategy());
        copy.setOtherEvents(other);

        Configuration.JFR jfr = new Configuration.JFR();
        // The JFR max size is read as text such as the default "64m" and converted by
        // UnitConverter.getMemorySize before it is stored.
        jfr.setMaxSize(UnitConverter.getMemorySize(getJfrMaxSize()));
        jfr.setMaxAge(getJfrMaxAge());
        jfr.setStackDepth(getJfrStackDepth());
        jfr.setCustomSettingsPath(getJfrCustomSettingsPath());
        jfr.setOverrideSettings(getJfrOverrideSettings());
        jfr.setMandatorySettings(getJfrMandatorySettings());
        copy.setJfr(jfr);


        Configuration.AsyncProfiler asyncProfiler = new Configuration.AsyncProfiler();
        // The stack walker text, default "default", becomes a StackWalker through
        // StackWalker.parse.
        asyncProfiler.setStackWalker(StackWalker.parse(getProfilerStackWalker()));
        copy.setAp(asyncProfiler);

        Configuration.Log log = new Configuration.Log();
        log.setLogFile(getLogFile());
        log.setLevel(getLogLevel());
        log.setProfilerLogFile(getProfilerLogFile());
        copy.setLog(log);
    }

    public int getPeriod() {
        // Integer.parseInt throws NumberFormatException for text such as "60s" or an empty string.
        // With no source the default "60" gives 60, and the other int getters below behave the
        // same way.
        return Integer.parseInt(provider.getString(ProfilingConfig.PERIOD, "60"));
    }

    public int getDelay() {
        return Integer.parseInt(provider.getString(ProfilingConfig.DELAY, "0"));
    }

    public boolean isStartAtZeroSecond() {
        // Boolean.parseBoolean never throws: only "true", in any letter case, gives true, so "yes"
        // or "1" gives false. With no source the default "true" applies.
        return Boolean.parseBoolean(provider.getString(ProfilingConfig.START_AT_ZERO_SECOND, "true"));
    }

    public CompressionMode getCompressionMode() {
        return CompressionMode.parse(provider.getString(ProfilingConfig.COMPRESSION_MODE, "gzip"));
    }

    public TriggerMode getTriggerMode() {
        return TriggerMode.parse(provider.getString(ProfilingConfig.TRIGGER_MODE, "periodic"));
    }

    public Configuration.Format getOutputFormat() {
        // Upper-casing lets sources use lower-case names, so "jfr" becomes JFR for valueOf. An
        // unknown name throws IllegalArgumentException.
        return Configuration.Format.valueOf(provider.getString(ProfilingConfig.OUTPUT_FORMAT, "jfr").toUpperCase());
    }

    public Configuration.Strategy getExecutionStrategy() {
        // "async_profiler" upper-cases to ASYNC_PROFILER. The wall-clock, allocation, lock,
        // native-memory and other-events strategies follow the same pattern.
        return Configuration.Strategy.valueOf(provider.getString(ProfilingConfig.EXECUTION_STRATEGY, "async_profiler").toUpperCase());
    }

    public int getExecutionInterval() {
        return Integer.parseInt(provider.getString(ProfilingConfig.EXECUTION_INTERVAL, "10"));
    }

    public Configuration.Strategy getWallClockStrategy() {
        return Configuration.Strategy.valueOf(provider.getString(ProfilingConfig.WALLCLOCK_STRATEGY, "async_profiler").toUpperCase());
    }

    public int getWallClockInterval() {
        return Integer.parseInt(provider.getString(ProfilingConfig.WALLCLOCK_INTERVAL, "20"));
    }

    public String getWallClockThreadFilter() {
        // The default is an empty string, so this never returns null.
        return provider.getString(ProfilingConfig.WALLCLOCK_THREAD_FILTER, "");
    }

    public Configuration.Strategy getAllocationStrategy() {
        return Configuration.Strategy.valueOf(provider.getString(ProfilingConfig.ALLOCATION_STRATEGY, "async_profiler").toUpperCase());
    }

    public int getAllocationInterval() {
        return Integer.parseInt(provider.getString(ProfilingConfig.ALLOCATION_INTERVAL, "2048"));
    }

    public Configuration.Strategy getLockStrategy() {
        return Configuration.Strategy.valueOf(provider.getString(ProfilingConfig.LOCK_STRATEGY, "async_profiler").toUpperCase());
    }

    public int getLockInterval() {
        return Integer.parseInt(provider.getString(ProfilingConfig.LOCK_INTERVAL, "10"));
    }

    public Configuration.Strategy getNativeMemStrategy() {
        return Configuration.Strategy.valueOf(provider.getString(ProfilingConfig.NATIVE_MEM_STRATEGY, "async_profiler").toUpperCase());
    }

    public int getNativeMemInterval() {
        return Integer.parseInt(provider.getString(ProfilingConfig.NATIVE_MEM_INTERVAL, "1024"));
    }

    public Configuration.Strategy getOtherEventsStrategy() {
        // Unlike the other event kinds, the default here is "off".
        return Configuration.Strategy.valueOf(provider.getString(ProfilingConfig.OTHER_EVENTS_STRATEGY, "off").toUpperCase());
    }

    public String getJfrMaxSize() {
        // Returned as text; build converts it to a size.
        return provider.getString(ProfilingConfig.JFR_MAX_SIZE, "64m");
    }

    public String getAgentMaxProfileSize() {
        // Returned as text and stored unconverted as the agent's max file size.
        return provider.getString(ProfilingConfig.AGENT_MAX_PROFILE_SIZE, "64m");
    }

    public int getAgentMaxProfileNumber(){
        return Integer.parseInt(provider.getString(ProfilingConfig.AGENT_MAX_PROFILE_NUMBER, "10"));
    }

    public int getJfrMaxAge() {
        return Integer.parseInt(provider.getString(ProfilingConfig.JFR_MAX_AGE, "86400"));
    }

    public int getJfrStackDepth() {
        return Integer.parseInt(provider.getString(ProfilingConfig.JFR_MAX_STACK_DEPTH, "256"));
    }

    public String getJfrCustomSettingsPath() {
        // There is no default, so this returns null when no source has the key; the override and
        // mandatory settings below work the same way.
        return provider.getString(ProfilingConfig.JFR_CUSTOM_SETTINGS_PATH);
    }

    public String getJfrOverrideSettings() {
        return provider.getString(ProfilingConfig.JFR_OVERRIDE_SETTINGS);
    }

    public String getJfrMandatorySettings() {
        return provider.getString(ProfilingConfig.JFR_MANDATORY_SETTINGS);
    }

    public String getLogFile() {
        return provider.getString(ProfilingConfig.AGENT_LOG_FILE, "/tmp/cpc.log");
    }

    public String getLogLevel() {
        return provider.getString(ProfilingConfig.AGENT_LOG_LEVEL, "info");
    }

    public String getAppName() {
        return provider.getString(ProfilingConfig.AGENT_APP_NAME, "demo");
    }

    public String getUploadServer() {
        // There is no default, so this is null unless configured; the same holds for the OSS
        // endpoint, key, secret, bucket and destination below.
        return provider.getString(ProfilingConfig.AGENT_UPLOAD_SERVER);
    }

    public String getProfilerName() {
        return provider.getString(ProfilingConfig.AGENT_PROFILER_NAME, "alibaba-profiler");
    }

    public String getOssEndpoint(){
        return provider.getString(ProfilingConfig.AGENT_OSS_ENDPOINT);
    }

    public String getOssKey(){
        return provider.getString(ProfilingConfig.AGENT_OSS_KEY);
    }

    public String getOssSecret(){
        return provider.getString(ProfilingConfig.AGENT_OSS_SECRET);
    }

    public String getOssBucket(){
        return provider.getString(ProfilingConfig.AGENT_OSS_BUCKET);
    }

    public String getDestination() {
        return provider.getString(ProfilingConfig.AGENT_DESTINATION);
    }

    public boolean isTraceGetResource() {
        return Boolean.parseBoolean(provider.getString(ProfilingConfig.AGENT_TRACE_GET_RESOURCE, "false"));
    }

    public boolean isDumpAsmResult() {
        return Boolean.parseBoolean(provider.getString(ProfilingConfig.AGENT_DUMP_ASM, "false"));
    }

    public String getAsmDumpPath() {
        return provider.getString(ProfilingConfig.AGENT_DUMP_ASM_PATH, "false");
    }

    public int getTimeout() {
        return Integer.parseInt(provider.getString(ProfilingConfig.AGENT_TIMEOUT, "25"));
    }

    public int getIngestMaxTries() {
        return Integer.parseInt(provider.getString(ProfilingConfig.AGENT_INGEST_MAX_TRIES, "3"));
    }

    public String getProfilerLogFile() {
        return provider.getString(ProfilingConfig.PROFILER_LOG_FILE, "/tmp/ap.log");
    }

    public String getProfilerStackWalker() {
        // copyConfiguration hands this text to StackWalker.parse.
        return provider.getString(ProfilingConfig.PROFILER_STACK_WALKER, "default");
    }
}
