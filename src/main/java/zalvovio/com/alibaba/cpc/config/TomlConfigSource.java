/*
 * Exposes an already loaded AgentConfiguration as a ConfigSource by mapping each ProfilingConfig
 * key to the matching getter and rendering the value as a string. Enum values come back as
 * lower-case names, and numbers and booleans come back through String.valueOf. These are the forms
 * ConfigurationAdapter parses back, so a value survives the round trip. A key with no case gives
 * null, which lets the provider go on to its next source.
 */
package zalvovio.com.alibaba.cpc.config;

import zalvovio.com.alibaba.cpc.AgentConfiguration;

final class TomlConfigSource extends ConfigSource {
    /**
     * Read on every lookup rather than copied, so changes to this object show up in later lookups.
     */
    private final AgentConfiguration config;

    public TomlConfigSource(AgentConfiguration configuration) {
        this.config = configuration;
    }
    // 通过key 从AgentConfiguration 中获得相应的value
    @Override
    protected String get(String key) {
        // A switch on a String compares with equals. Every key constant in ProfilingConfig has a
        // case here.
        switch (key) {
            // General Settings
            case ProfilingConfig.OUTPUT_FORMAT:
                // name().toLowerCase() turns JFR into "jfr", which ConfigurationAdapter
                // upper-cases back before calling valueOf.
                return config.getOutputFormat().name().toLowerCase();
            case ProfilingConfig.PERIOD:
                // String.valueOf never returns null, so for numeric and boolean keys this source
                // always gives an answer, and in create(agentConfig) that answer wins.
                return String.valueOf(config.getPeriod());
            case ProfilingConfig.DELAY:
                return String.valueOf(config.getDelay());
            case ProfilingConfig.START_AT_ZERO_SECOND:
                return String.valueOf(config.isStartAtZeroSecond());
            case ProfilingConfig.COMPRESSION_MODE:
                return config.getCompressionMode().name().toLowerCase();
            case ProfilingConfig.TRIGGER_MODE:
                return config.getTriggerMode().name().toLowerCase();

            // Execution
            case ProfilingConfig.EXECUTION_STRATEGY:
                // Each section and its strategy must be non-null here; otherwise the lookup throws
                // NullPointerException instead of returning null. The same holds for the other
                // sections below.
                return config.getExecution().getStrategy().name().toLowerCase();
            case ProfilingConfig.EXECUTION_INTERVAL:
                return String.valueOf(config.getExecution().getInterval());

            // WallClock
            case ProfilingConfig.WALLCLOCK_STRATEGY:
                return config.getWallClock().getStrategy().name().toLowerCase();
            case ProfilingConfig.WALLCLOCK_INTERVAL:
                return String.valueOf(config.getWallClock().getInterval());
            case ProfilingConfig.WALLCLOCK_THREAD_FILTER:
                // String-valued entries such as this one may return null, and then the provider
                // asks its next source.
                return config.getWallClock().getThreadFilter();

            // Allocation
            case ProfilingConfig.ALLOCATION_STRATEGY:
                return config.getAllocation().getStrategy().name().toLowerCase();
            case ProfilingConfig.ALLOCATION_INTERVAL:
                return String.valueOf(config.getAllocation().getInterval());

            // Lock
            case ProfilingConfig.LOCK_STRATEGY:
                return config.getLock().getStrategy().name().toLowerCase();
            case ProfilingConfig.LOCK_INTERVAL:
                return String.valueOf(config.getLock().getInterval());

            // Native Mem
            case ProfilingConfig.NATIVE_MEM_STRATEGY:
                return config.getNativeMem().getStrategy().name().toLowerCase();
            case ProfilingConfig.NATIVE_MEM_INTERVAL:
                return String.valueOf(config.getNativeMem().getInterval());

            // Other Events
            case ProfilingConfig.OTHER_EVENTS_STRATEGY:
                return config.getOtherEvents().getStrategy().name().toLowerCase();

            // JFR Settings
            case ProfilingConfig.JFR_MAX_SIZE:
                // The size comes back as whatever getMaxSize holds, and ConfigurationAdapter
                // passes it through UnitConverter.getMemorySize again.
                return String.valueOf(config.getJfr().getMaxSize());
            case ProfilingConfig.JFR_MAX_AGE:
                return String.valueOf(config.getJfr().getMaxAge());
            case ProfilingConfig.JFR_MAX_STACK_DEPTH:
                return String.valueOf(config.getJfr().getStackDepth());
            case ProfilingConfig.JFR_CUSTOM_SETTINGS_PATH:
                return config.getJfr().getCustomSettingsPath();
            case ProfilingConfig.JFR_MANDATORY_SETTINGS:
                return config.getJfr().getMandatorySettings();
            case ProfilingConfig.JFR_OVERRIDE_SETTINGS:
                return config.getJfr().getOverrideSettings();

            // AsyncProfiler
            case ProfilingConfig.PROFILER_LOG_FILE:
                return config.getLog().getProfilerLogFile();
            case ProfilingConfig.PROFILER_STACK_WALKER:
                // Returns the text from getCstack, which ConfigurationAdapter feeds back to
                // StackWalker.parse.
                return config.getAp().getStackWalker().getCstack();


            //agent config
            case ProfilingConfig.AGENT_APP_NAME:
                return config.getAgent().getAppName();
            case ProfilingConfig.AGENT_UPLOAD_SERVER:
                return config.getAgent().getUploadServer();
            case ProfilingConfig.AGENT_PROFILER_NAME:
                return config.getAgent().getProfilerName();
            case ProfilingConfig.AGENT_TIMEOUT:
                return String.valueOf(config.getAgent().getTimeout());
            case ProfilingConfig.AGENT_INGEST_MAX_TRIES:
                return String.valueOf(config.getAgent().getIngestMaxTries());
            case ProfilingConfig.AGENT_OSS_ENDPOINT:
                return config.getAgent().getOssEndpoint();
            case ProfilingConfig.AGENT_OSS_SECRET:
                return config.getAgent().getOssSecret();
            case ProfilingConfig.AGENT_OSS_KEY:
                return config.getAgent().getOssKey();
            case ProfilingConfig.AGENT_OSS_BUCKET:
                return config.getAgent().getOssBucket();
            case ProfilingConfig.AGENT_DESTINATION:
                return config.getAgent().getDestination();
            case ProfilingConfig.AGENT_LOG_FILE:
                // The log file and level come from the log section even though their keys carry
                // the agent prefix.
                return config.getLog().getLogFile();
            case ProfilingConfig.AGENT_LOG_LEVEL:
                // The level is lower-cased, so the level must be set or the call throws.
                return config.getLog().getLevel().toLowerCase();
            case ProfilingConfig.AGENT_TRACE_GET_RESOURCE:
                return String.valueOf(config.getAgent().isTraceGetResource());
            case ProfilingConfig.AGENT_DUMP_ASM:
                return String.valueOf(config.getAgent().isDumpAsmResult());
            case ProfilingConfig.AGENT_DUMP_ASM_PATH:
                return config.getAgent().getAsmDumpPath();
            case ProfilingConfig.AGENT_MAX_PROFILE_NUMBER:
                return String.valueOf(config.getAgent().getMaxFileNumber());
            case ProfilingConfig.AGENT_MAX_PROFILE_SIZE:
                // The size is returned as stored, without String.valueOf, so it is null when
                // unset.
                return config.getAgent().getMaxFileSize();
            default:
                // Null marks the key as unanswered here, so later sources decide.
                return null;
        }
    }
}
