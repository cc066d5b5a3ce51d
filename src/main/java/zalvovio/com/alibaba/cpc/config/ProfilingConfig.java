/*
 * Defines the dotted key names under which every setting is looked up. ConfigurationAdapter reads
 * values by these keys and TomlConfigSource switches on them, so a new setting needs an entry in
 * both. System-property and map sources convert a key with Strings.propertyNameToSysPropertyName,
 * and the environment source with Strings.propertyNameToEnvVarName, before lookup. Key text need
 * not echo the constant name: EXECUTION_STRATEGY is "cpu.engine".
 */
package zalvovio.com.alibaba.cpc.config;

import java.lang.reflect.Field;

public class ProfilingConfig {
    /**
     * These are compile-time constant strings, which is what lets TomlConfigSource use them as
     * switch case labels.
     */
    public static final String PERIOD = "period";
    public static final String DELAY = "delay";
    public static final String START_AT_ZERO_SECOND = "start.at.zero.second";
    public static final String COMPRESSION_MODE = "compression.mode";
    public static final String TRIGGER_MODE = "trigger.mode";
    public static final String OUTPUT_FORMAT = "output.format";

    /**
     * Every event kind has an ".engine" key that ConfigurationAdapter parses as a
     * Configuration.Strategy, and most also have an ".interval" key parsed as an int.
     */
    public static final String EXECUTION_STRATEGY = "cpu.engine";
    public static final String EXECUTION_INTERVAL = "cpu.interval";

    public static final String WALLCLOCK_STRATEGY = "wallclock.engine";
    public static final String WALLCLOCK_INTERVAL = "wallclock.interval";
    public static final String WALLCLOCK_THREAD_FILTER = "wallclock.thread.filter";

    public static final String ALLOCATION_STRATEGY = "alloc.engine";
    public static final String ALLOCATION_INTERVAL = "alloc.interval";

    public static final String LOCK_STRATEGY = "lock.engine";
    public static final String LOCK_INTERVAL = "lock.interval";

    public static final String NATIVE_MEM_STRATEGY = "nativemem.engine";
    public static final String NATIVE_MEM_INTERVAL = "nativemem.interval";

    public static final String OTHER_EVENTS_STRATEGY = "other.events.engine";

    /**
     * The max size is written with a unit suffix, as in the adapter's default "64m".
     */
    public static final String JFR_MAX_SIZE = "jfr.max.size";
    public static final String JFR_MAX_AGE = "jfr.max.age";
    public static final String JFR_MAX_STACK_DEPTH = "jfr.max.stack.depth";

    public static final String JFR_CUSTOM_SETTINGS_PATH = "jfr.custom.settings.path";
    public static final String JFR_OVERRIDE_SETTINGS = "jfr.override.settings";
    public static final String JFR_MANDATORY_SETTINGS = "jfr.mandatory.settings";

    // agent config
    public static final String AGENT_APP_NAME = "app.name";
    /**
     * Although these keys feed the agent section, the log file and level are stored in the log
     * section.
     */
    public static final String AGENT_UPLOAD_SERVER = "agent.upload.server";
    public static final String AGENT_PROFILER_NAME = "agent.profiler.name";
    public static final String AGENT_TIMEOUT = "agent.timeout";
    public static final String AGENT_INGEST_MAX_TRIES = "agent.ingest.max.tries";
    public static final String AGENT_OSS_ENDPOINT = "agent.oss.endpoint";
    public static final String AGENT_OSS_KEY = "agent.oss.key";
    public static final String AGENT_OSS_SECRET = "agent.oss.secret";
    public static final String AGENT_OSS_BUCKET = "agent.oss.bucket";
    public static final String AGENT_DESTINATION = "agent.destination";
    public static final String AGENT_LOG_LEVEL = "agent.log.level";
    public static final String AGENT_LOG_FILE = "agent.log.file";
    public static final String PROFILER_LOG_FILE = "profiler.log.file";
    public static final String PROFILER_STACK_WALKER = "profiler.stack.walker";
    public static final String AGENT_TRACE_GET_RESOURCE = "agent.trace.get.resource";
    public static final String AGENT_DUMP_ASM = "agent.dump.asm";
    public static final String AGENT_DUMP_ASM_PATH = "agent.dump.asm.path";
    /**
     * The key text orders its words differently from the constant name: "agent.profile.max.size".
     */
    public static final String AGENT_MAX_PROFILE_SIZE = "agent.profile.max.size";
    public static final String AGENT_MAX_PROFILE_NUMBER = "agent.profile.max.number";
    /**
     * Prints the environment-variable form of every key, one per line, to show which name to
     * export for each setting.
     */
    public static void main(String[] args) throws IllegalAccessException {
        Class<?> clazz = ProfilingConfig.class;
        ProfilingConfig obj = new ProfilingConfig();
        // getDeclaredFields returns only this class's own fields, all String constants here, so
        // the cast in the loop holds. The JDK promises no particular order for the returned
        // fields.
        Field[] fields = clazz.getDeclaredFields();
        for(Field f : fields){
            // For static fields Field.get ignores the instance argument; the public fields need no
            // setAccessible.
            System.out.println(Strings.propertyNameToEnvVarName((String)f.get(obj)));
        }
    }
}
