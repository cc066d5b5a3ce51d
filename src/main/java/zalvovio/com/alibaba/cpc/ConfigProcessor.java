/*
 * Turns each profiling feature's requested strategy into a resolved strategy: async-profiler, JFR
 * or off. resolveConfiguration is the entry point. It first forces every feature's requested
 * strategy to off when the JDK is neither OpenJDK nor Oracle. It then takes either the
 * collapsed-format path, which allows async-profiler only and checks which features are enabled
 * together, or one resolver per feature. Every resolver reads getStrategy, writes
 * setResolvedStrategy and logs the choice under a per-feature prefix. The configuration is flagged
 * resolved only after all of this finishes without throwing.
 */
package zalvovio.com.alibaba.cpc;

import java.lang.invoke.MethodHandles;

import zalvovio.com.alibaba.cpc.asyncprofiler.AsyncProfilerContinuousProfileRecorder;
import zalvovio.com.alibaba.cpc.jfr.JFRContinuousProfileRecorder;
import zalvovio.com.alibaba.cpc.util.JVMUtil;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;

public class ConfigProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Log prefixes, one per feature, used so each resolution message names the feature it decided.
     */
    private static final String PREFIX_EXEC = "jdk.ExecutionSample";
    private static final String PREFIX_ALLOC = "Alloc Inside/Outside TLAB";
    private static final String PREFIX_LOCK = "Lock";
    private static final String PREFIX_WALL = "WallClock";
    private static final String PREFIX_NATIVE_MEM = "NativeMem";
    private static final String PREFIX_OTHER_EVENTS = "OtherEvents";

    /**
     * Must run before anything reads resolved strategies. If the collapsed checks throw,
     * setResolved(true) is never reached and the configuration stays unresolved.
     */
    static void resolveConfiguration(Configuration config) {
        Configuration.Format format = config.getOutputFormat();

        Configuration.Execution execution = config.getExecution();
        Configuration.WallClock wallClockEvent = config.getWallClock();
        Configuration.Allocation allocation = config.getAllocation();
        Configuration.Lock lock = config.getLock();
        Configuration.NativeMem nativeMem = config.getNativeMem();
        Configuration.OtherEvents otherEvents = config.getOtherEvents();
        // Runs before format dispatch, so the resolvers below see the forced off values. Those
        // values are requested strategies, not resolved ones.
        rewriteConfigByVendor(execution, allocation, wallClockEvent, lock, nativeMem, otherEvents);

        // Both collapsed variants share the async-profiler-only rules. Every other format uses the
        // per-feature resolvers.
        if (format == Configuration.Format.COLLAPSED_WITH_SAMPLES || format == Configuration.Format.COLLAPSED_WITH_TOTAL) {
            resolveForCollapsed(execution, allocation, wallClockEvent, lock, nativeMem, otherEvents);
        } else {
            resolveExecutionStrategy(execution);
            resolveAllocStrategy(allocation);
            resolveWallStrategy(wallClockEvent);
            resolveLockStrategy(lock);
            resolveOtherEventsStrategy(config.getOtherEvents());
            resolveNativeMemStrategy(nativeMem);
        }
        config.setResolved(true);
    }

    private static void rewriteConfigByVendor(Configuration.Execution execution, Configuration.Allocation allocation, Configuration.WallClock wallClockEvent, Configuration.Lock lock, Configuration.NativeMem nativeMem, Configuration.OtherEvents otherEvents) {
        // This writes the requested strategy rather than the resolved one. Each later resolver
        // treats OFF as an explicit choice and copies it through unchanged. In collapsed format
        // this leaves execution, allocation and lock all off, so resolveForCollapsed throws the
        // "Must enable" exception on such JDKs.
        if (!JavaVersion.isOpenJDK() && !JavaVersion.isOracleJDK()) {
            execution.setStrategy(Configuration.Strategy.OFF);
            otherEvents.setStrategy(Configuration.Strategy.OFF);
            allocation.setStrategy(Configuration.Strategy.OFF);
            lock.setStrategy(Configuration.Strategy.OFF);
            wallClockEvent.setStrategy(Configuration.Strategy.OFF);
            nativeMem.setStrategy(Configuration.Strategy.OFF);
            LOGGER.info("jdk.ExecutionSample: OtherJDK force use [off]");
            LOGGER.info("Alloc Inside/Outside TLAB: OtherJDK force use [off]");
            LOGGER.info("WallClock: OtherJDK force use [off]");
            LOGGER.info("OtherEvents: OtherJDK force use [off]");
            LOGGER.info("NativeMem: OtherJDK force use [off]");
        }
    }

    /**
     * Resolves five features with the collapsed rules, then enforces two checks. At least one of
     * execution, allocation and lock must be on. At most one of the async-profiler features it
     * counts may be on.
     */
    private static void resolveForCollapsed(
            Configuration.Execution execution, Configuration.Allocation allocation, Configuration.WallClock wallClockEvent, Configuration.Lock lock, Configuration.NativeMem nativeMem, Configuration.OtherEvents otherEvents
    ) {
        resolveForCollapsed(execution, PREFIX_EXEC);
        resolveForCollapsed(allocation, PREFIX_ALLOC);
        resolveForCollapsed(lock, PREFIX_LOCK);
        resolveForCollapsed(wallClockEvent, PREFIX_WALL);
        resolveForCollapsed(nativeMem, PREFIX_NATIVE_MEM);
        otherEvents.setResolvedStrategy(Configuration.Strategy.OFF); // otherEvents is not supported for collapsed format

        // Only execution, allocation and lock are checked here. A configuration whose only enabled
        // feature is wall clock or native memory still throws IllegalArgumentException.
        if (execution.getResolvedStrategy() == Configuration.Strategy.OFF && allocation.getResolvedStrategy() == Configuration.Strategy.OFF && lock.getResolvedStrategy() == Configuration.Strategy.OFF) {
            throw new IllegalArgumentException("Must enable one of 'execution', 'allocation' and 'lock'");
        } else {
            // Counts execution, allocation, lock and native memory, but not wall clock. For
            // example, execution and allocation both on async-profiler gives 2 and throws.
            // Execution plus wall clock gives 1 and passes.
            int enabledNum = 0;
            if (execution.getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
                enabledNum++;
            }
            if (allocation.getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
                enabledNum++;
            }
            if (lock.getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
                enabledNum++;
            }
            if (nativeMem.getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
                enabledNum++;
            }
            if (enabledNum > 1) {
                throw new RuntimeException("Only one of 'execution', 'allocation' and 'lock' can be enabled when the format is collapsed");
            }
        }
    }

    /**
     * Collapsed output supports async-profiler only. AUTO becomes async-profiler when
     * Configuration reports it safe, otherwise off. Explicit ASYNC_PROFILER or OFF is kept as
     * given.
     */
    private static void resolveForCollapsed(Configuration.Feature feature, String prefix) {
        if (feature.getStrategy() == Configuration.Strategy.AUTO) {
            if (Configuration.isAsyncProfilerSafe()) {
                feature.setResolvedStrategy(Configuration.Strategy.ASYNC_PROFILER);
                LOGGER.info(prefix + " (collapsed): use [" + Configuration.Strategy.ASYNC_PROFILER.name().toLowerCase() + "]");
            } else {
                LOGGER.info(prefix + " (collapsed): [async_profiler] is not available, use [off]");
                feature.setResolvedStrategy(Configuration.Strategy.OFF);
            }
        } else if (feature.getStrategy() != Configuration.Strategy.ASYNC_PROFILER && feature.getStrategy() != Configuration.Strategy.OFF) {
            if (feature.getStrategy() == Configuration.Strategy.JFR) {
                LOGGER.warn(prefix + " (collapsed): [jfr] is not available, use [OFF]");
                feature.setResolvedStrategy(Configuration.Strategy.OFF);
            } else {
                throw new RuntimeException("should not reach here");
            }
        } else {
            LOGGER.info(prefix + " (collapsed): use user/auto specified [" + feature.getStrategy().name().toLowerCase() + "]");
            feature.setResolvedStrategy(feature.getStrategy());
        }
    }

    /**
     * For AUTO, async-profiler is preferred, then JFR, then off. Any explicit strategy is copied
     * through as requested, without an availability check.
     */
    private static void resolveExecutionStrategy(Configuration.Execution execution) {
        if (execution.getStrategy() == Configuration.Strategy.AUTO) {
            // Async-profiler needs both the recorder reporting itself available and the safety
            // flag. If either is missing, the JFR branch is tried.
            if (AsyncProfilerContinuousProfileRecorder.instance().isAvailable() && Configuration.isAsyncProfilerSafe()) {
                execution.setResolvedStrategy(Configuration.Strategy.ASYNC_PROFILER);
                LOGGER.info(PREFIX_EXEC + ": use [" + Configuration.Strategy.ASYNC_PROFILER.name().toLowerCase() + "]");
            } else if (JFRContinuousProfileRecorder.instance().isAvailable()) {
                execution.setResolvedStrategy(Configuration.Strategy.JFR);
                LOGGER.warn(PREFIX_EXEC + ": use [" + Configuration.Strategy.JFR.name().toLowerCase() + "]");
                String useMembar = "-XX:+UseMembar";
                // The hint is logged only when the JVM was started without -XX:+UseMembar and runs
                // on Java below 10. On 10 and above nothing is logged.
                if (!JVMUtil.isContainsFlag(useMembar)) {
                    if (!JavaVersion.atLeast(10)) {
                        LOGGER.warn("highly recommend using " + useMembar + " to improve profiling overhead");
                    }
                }
            } else {
                LOGGER.warn(PREFIX_EXEC + ": neither jfr nor async-profiler are available, switch to [off]");
                execution.setResolvedStrategy(Configuration.Strategy.OFF);
            }
        } else {
            LOGGER.info(PREFIX_EXEC + ": use user/auto specified [" + execution.getStrategy().name().toLowerCase() + "]");
            execution.setResolvedStrategy(execution.getStrategy());
        }
    }

    /**
     * Unlike execution, AUTO has no JFR fallback here: unsafe async-profiler means off. An
     * explicit strategy, JFR included, is copied through unchanged.
     */
    private static void resolveAllocStrategy(Configuration.Allocation allocation) {
        if (allocation.getStrategy() == Configuration.Strategy.AUTO) {
            if (Configuration.isAsyncProfilerSafe()) {
                allocation.setResolvedStrategy(Configuration.Strategy.ASYNC_PROFILER);
                LOGGER.info(PREFIX_ALLOC + ": use [" + Configuration.Strategy.ASYNC_PROFILER.name().toLowerCase() + "]");
            } else {
                LOGGER.info(PREFIX_ALLOC + ": [async_profiler] is not available, use [off]");
                allocation.setResolvedStrategy(Configuration.Strategy.OFF);
            }
        } else {
            allocation.setResolvedStrategy(allocation.getStrategy());
            LOGGER.info(PREFIX_ALLOC + ": use user/auto specified [" + allocation.getStrategy().name().toLowerCase() + "]");
        }
    }

    private static void resolveWallStrategy(Configuration.WallClock wallClock) {
        resolve(wallClock, PREFIX_WALL);
    }

    private static void resolveLockStrategy(Configuration.Lock lock) {
        resolve(lock, PREFIX_LOCK);
    }

    private static void resolveNativeMemStrategy(Configuration.NativeMem nativeMem) {
        resolve(nativeMem, PREFIX_NATIVE_MEM);
    }

    /**
     * Shared rule for wall clock, lock and native memory. A JFR request is turned off. AUTO picks
     * async-profiler when safe, otherwise off. Any other requested value, such as ASYNC_PROFILER,
     * is kept even if async-profiler is not safe.
     */
    private static void resolve(Configuration.Feature feature, String prefix) {
        if (feature.getStrategy() == Configuration.Strategy.JFR) {
            feature.setResolvedStrategy(Configuration.Strategy.OFF);
            LOGGER.info(prefix + ": user specified [" + Configuration.Strategy.JFR.name().toLowerCase() + "] is not available, use [off]");
        } else if (feature.getStrategy() == Configuration.Strategy.AUTO) {
            if (Configuration.isAsyncProfilerSafe()) {
                feature.setResolvedStrategy(Configuration.Strategy.ASYNC_PROFILER);
                LOGGER.info(prefix + ": use [" + Configuration.Strategy.ASYNC_PROFILER.name().toLowerCase() + "]");
            } else {
                feature.setResolvedStrategy(Configuration.Strategy.OFF);
                LOGGER.info(prefix + ": [" + Configuration.Strategy.ASYNC_PROFILER.name().toLowerCase() + "]" + " is not available, use [off]");
            }
        } else {
            feature.setResolvedStrategy(feature.getStrategy());
            LOGGER.info(prefix + ": use user/auto specified [" + feature.getStrategy().name().toLowerCase() + "]");
        }
    }

    /**
     * The mirror of resolve: other events can only use JFR. An ASYNC_PROFILER request is turned
     * off. AUTO picks JFR when the JFR recorder is available. Other requested values are kept.
     */
    private static void resolveOtherEventsStrategy(Configuration.OtherEvents other) {
        if (other.getStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
            other.setResolvedStrategy(Configuration.Strategy.OFF);
            LOGGER.info(PREFIX_OTHER_EVENTS + ": user specified [" + Configuration.Strategy.ASYNC_PROFILER.name().toLowerCase() + "] is not available, use [off]");
        } else if (other.getStrategy() == Configuration.Strategy.AUTO) {
            if (JFRContinuousProfileRecorder.instance().isAvailable()) {
                other.setResolvedStrategy(Configuration.Strategy.JFR);
                LOGGER.info(PREFIX_OTHER_EVENTS + ": use [jfr]");
            } else {
                LOGGER.info(PREFIX_OTHER_EVENTS + ": [" + Configuration.Strategy.JFR.name().toLowerCase() + "]" + " is not available, use [off]");
                other.setResolvedStrategy(Configuration.Strategy.OFF);
            }
        } else {
            other.setResolvedStrategy(other.getStrategy());
            LOGGER.info(PREFIX_OTHER_EVENTS + ": use user/auto specified [" + other.getStrategy().name().toLowerCase() + "]");
        }
    }
}
