/*
 * Property keys for the profiler, each paired with a default value in the constant that follows it
 * with the same name plus _DEF. The keys are dotted strings grouped by prefix: cpc.* for
 * collection scheduling, jfr.* and profiling.* for JFR recording, and ap.* for the async-profiler.
 * LIBRARY_DIR and LIBRARY_NAME are the only constants with no _DEF partner.
 */
package zalvovio.com.alibaba.cpc;

public interface Constant {

    String LIBRARY_DIR = "async-profiler-native";
    String LIBRARY_NAME = "libasyncProfiler.so";

    String CPC_PERIOD = "cpc.period";

    int CPC_PERIOD_DEF = 60;

    String CPC_DELAY = "cpc.delay";

    int CPC_DELAY_DEF = 1;

    String CPC_START_AT_ZERO_SECOND = "cpc.startAtZeroSecond";

    boolean CPC_START_AT_ZERO_SECOND_DEF = false;

    String CPC_COMPRESS_MODE = "cpc.compress.mode";

    String CPC_COMPRESS_MODE_DEF = "none";

    String CPC_COLLECTION_TRIGGER_MODE = "cpc.collection.triggerMode";

    String CPC_COLLECTION_TRIGGER_MODE_DEF = "periodic";

    String CPC_REGISTER_SHUTDOWN_HOOK = "cpc.registerShutdownHook";

    boolean CPC_REGISTER_SHUTDOWN_HOOK_DEF = false;

    String JFR_SETTINGS = "jfr.settings";

    String JFR_SETTINGS_DEF = "cpc-configurations/default_jfr_settings.properties";

    String JFR_REPOSITORY_MAX_SIZE = "jfr.repository.maxSize";

    /**
     * The product is 67108864; it is computed in int arithmetic and then widened to long, which is
     * exact because it is below Integer.MAX_VALUE.
     */
    long JFR_REPOSITORY_MAX_SIZE_DEF = 64 * 1024 * 1024;


    String JFR_REPOSITORY_MAX_AGE = "jfr.repository.maxAge";

    long JFR_REPOSITORY_MAX_AGE_DEF = 600;

    String JFR_EXECUTION_PROFILING_ENABLED = "jfr.stackTraceProfiling.enabled";

    boolean JFR_EXECUTION_PROFILING_ENABLED_DEF = true;

    String JFR_EXECUTION_PROFILING_PERIOD = "jfr.stackTraceProfiling.period";

    /**
     * JFR period defaults put a space before the unit, unlike the ap.* defaults below such as
     * "10ms"; a new default should use the format its own key already uses.
     */
    String JFR_EXECUTION_PROFILING_PERIOD_DEF = "9 ms";

    String JFR_NATIVE_EXECUTION_PROFILING_ENABLED = "jfr.nativeExecutionProfiling.enabled";

    boolean JFR_NATIVE_EXECUTION_PROFILING_ENABLED_DEF = false;

    /**
     * The key text is nativeProfiling, not nativeExecutionProfiling as the constant name suggests;
     * lookups must use the string as written.
     */
    String JFR_NATIVE_EXECUTION_PROFILING_PERIOD = "jfr.nativeProfiling.period";

    String JFR_NATIVE_EXECUTION_PROFILING_PERIOD_DEF = "9 ms";

    String JFR_ALLOCATION_PROFILING_ENABLED = "jfr.allocationProfiling.enabled";

    boolean JFR_ALLOCATION_PROFILING_ENABLED_DEF = false;

    /**
     * These three keys start with "profiling." and not "jfr.", even though their constants carry
     * the JFR_ prefix.
     */
    String JFR_PROFILING_HEAP_ENABLED = "profiling.heap.enabled";

    boolean JFR_PROFILING_HEAP_ENABLED_DEF = false;

    String JFR_CLASS_LOAD_ENABLED = "profiling.classLoad.enabled";

    boolean JFR_CLASS_LOAD_ENABLED_DEF = false;

    String JFR_GET_RESOURCE_ENABLED = "profiling.getResource.enabled";

    boolean JFR_GET_RESOURCE_ENABLED_DEF = false;

    String AP_STACK_TRACE_PROFILING_ENABLED = "ap.stackTraceProfiling.enabled";

    boolean AP_STACK_TRACE_PROFILING_ENABLED_DEF = false;

    String AP_STACK_TRACE_PROFILING_MODE = "ap.stackTraceProfiling.mode";

    String AP_STACK_TRACE_PROFILING_MODE_DEF = "cpu";


    String AP_STACK_TRACE_PROFILING_INTERVAL = "ap.stackTraceProfiling.interval";

    String AP_STACK_TRACE_PROFILING_INTERVAL_DEF = "10ms";

    String AP_ALLOCATION_PROFILING_ENABLED = "ap.allocationProfiling.enabled";

    boolean AP_ALLOCATION_PROFILING_ENABLED_DEF = false;


    String AP_ALLOCATION_PROFILING_INTERVAL = "ap.allocationProfiling.interval";

    String AP_ALLOCATION_PROFILING_INTERVAL_DEF = "256k";

}
