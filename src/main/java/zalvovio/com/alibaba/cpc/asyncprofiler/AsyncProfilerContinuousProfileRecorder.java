/*
 * Wraps the async-profiler engine as a continuous recorder. The single instance loads the engine's
 * native library once. doStart folds every feature whose strategy resolved to async-profiler into
 * one engine start, and doCollect and doStop each write what the engine sampled to a temporary
 * file wrapped in an AsyncProfilerProfile. windowStart is shared by start, collect and stop and
 * marks where the next profile begins, so each profile covers the time since the one before it.
 * The thread stats, tracing context and thread filter calls go straight to the profiler that init
 * loaded.
 */
package zalvovio.com.alibaba.cpc.asyncprofiler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

import com.alibaba.profiler.AlibabaProfiler;
import com.alibaba.profiler.EngineStartResult;

import zalvovio.com.alibaba.cpc.Configuration;
import zalvovio.com.alibaba.cpc.Constant;
import zalvovio.com.alibaba.cpc.ContinuousProfileRecorder;
import zalvovio.com.alibaba.cpc.Profile;
import zalvovio.com.alibaba.cpc.StartResult;
import zalvovio.com.alibaba.cpc.asyncprofiler.tracing.TracingContext;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;
import zalvovio.com.alibaba.cpc.util.Platform;
import zalvovio.com.alibaba.cpc.util.TraceUtil;

/**
 * Singleton recorder backed by the async-profiler engine. Construction extracts the engine's native
 * library from the agent jar and loads it once, which sets available and initError for the rest of
 * the process.
 */
public class AsyncProfilerContinuousProfileRecorder extends ContinuousProfileRecorder {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Set only when init loads the library, in the same step that sets available to true;
     * otherwise it stays null.
     */
    private AlibabaProfiler profiler;

    /**
     * Start of the data the engine still holds: the engine start, then the end of the last collect.
     */
    private Instant windowStart;

    /**
     * Private, so Holder.RECORDER is the only instance and init runs exactly once, inside it.
     */
    private AsyncProfilerContinuousProfileRecorder() {
        init();
    }

    /**
     * Holder is initialised on the first call here, so the library is loaded lazily and, by the
     * class initialisation rules, only once even under concurrent calls.
     */
    public static AsyncProfilerContinuousProfileRecorder instance() {
        return Holder.RECORDER;
    }

    private void init() {
        Platform platform = Platform.current();
        // A null directory means no library is bundled for this platform, so initError gives the
        // reason and available stays false.
        String directory = libraryDirectory(platform);
        if (directory == null) {
            initError = String.format("async-profiler is not supported on the platform %s (%s %s)", platform, Platform.NAME, Platform.ARCH);
        } else {
            // For example <LIBRARY_DIR>/linux-x64/<LIBRARY_NAME>; the leading slash added below
            // makes the lookup start at the jar root.
            String resource = Constant.LIBRARY_DIR + "/" + directory + "/" + Constant.LIBRARY_NAME;
            try (InputStream in = AsyncProfilerContinuousProfileRecorder.class.getResourceAsStream("/" + resource)) {
                if (in == null) {
                    initError = String.format("async-profiler library %s is not found", resource);
                } else {
                    // The engine is loaded from a file path, so the jar entry is first copied to a
                    // temp file whose name ends in the library name.
                    Path library = Files.createTempFile("cpc-", "-" + Constant.LIBRARY_NAME);
                    try {
                        Files.copy(in, library, StandardCopyOption.REPLACE_EXISTING);
                        // available is set only after getInstance returns, so a failed load leaves
                        // it false and the catch records the message.
                        profiler = AlibabaProfiler.getInstance(library.toString());
                        available = true;
                    } finally {
                        // The loaded library stays mapped, so the file is no longer needed.
                        library.toFile().delete();
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable rather than Exception means Errors raised during the load are
                // recorded here too, instead of escaping the constructor and Holder's
                // initialisation.
                initError = String.format("Failed to load async-profiler: %s", t.getMessage());
            }
        }

        // Warned once, at construction; available and initError are not changed afterwards.
        if (!available) {
            LOGGER.warn(initError);
        }
    }

    /**
     * The directory of the library for the platform, or null where none is bundled.
     */
    private static String libraryDirectory(Platform platform) {
        // Only the two 64-bit Linux platforms map to a directory; for example LINUX_AARCH64 gives
        // "linux-arm64".
        switch (platform) {
            case LINUX_X64:
                return "linux-x64";
            case LINUX_AARCH64:
                return "linux-arm64";
            default:
                return null;
        }
    }

    /**
     * Starts, in one engine start, every feature resolved to async-profiler. With none of them, the
     * engine is not started and the result marks nothing.
     */
    @Override
    protected StartResult doStart() {
        // Bit set of engines to request: each feature whose resolved strategy is ASYNC_PROFILER
        // adds its flag, so execution and allocation alone give CPU | ALLOC.
        int engines = 0;
        if (config.getExecution().getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
            engines |= EngineStartResult.CPU;
        }
        if (config.getWallClock().getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
            engines |= EngineStartResult.WALL;
        }
        if (config.getAllocation().getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
            engines |= EngineStartResult.ALLOC;
        }
        if (config.getLock().getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
            engines |= EngineStartResult.LOCK;
        }
        if (config.getNativeMem().getResolvedStrategy() == Configuration.Strategy.ASYNC_PROFILER) {
            engines |= EngineStartResult.NATIVE_MEM;
        }
        if (engines == 0) {
            LOGGER.info("no feature uses async-profiler, skip");
            return new StartResult();
        }

        // Every interval and setting is passed whatever the flags say; only the flagged engines
        // are requested, and the output format is mapped to the engine's code.
        EngineStartResult r = profiler.start(engines,
                config.getExecution().getInterval(),
                config.getWallClock().getInterval(),
                config.getWallClock().getThreadFilter(),
                config.getAllocation().getInterval(),
                config.getLock().getInterval(),
                config.getNativeMem().getInterval(),
                config.getCStack(),
                config.getStackDepth(),
                config.getSafeMode(),
                Configuration.getLogConfig(config).getProfilerLogFile(),
                output(config.getOutputFormat()));
        // The first profile's window begins right after the engine starts; doStop uses it when no
        // collect came before.
        windowStart = Instant.now();

        // The engine's overall error seeds the result. Then each of the five flags is checked
        // against the activated bits: a set bit marks success, a clear one copies that engine's
        // own error, which may be null for an engine that was never requested.
        StartResult result = new StartResult(r.getError());
        if ((r.getActivated() & EngineStartResult.CPU) != 0) {
            result.markCpuSuccess();
        } else {
            result.setCpuError(r.getCpuError());
        }
        if ((r.getActivated() & EngineStartResult.WALL) != 0) {
            result.markWallSuccess();
        } else {
            result.setWallError(r.getWallError());
        }
        if ((r.getActivated() & EngineStartResult.ALLOC) != 0) {
            result.markAllocSuccess();
        } else {
            result.setAllocError(r.getAllocError());
        }
        if ((r.getActivated() & EngineStartResult.LOCK) != 0) {
            result.markLockSuccess();
        } else {
            result.setLockError(r.getLockError());
        }
        if ((r.getActivated() & EngineStartResult.NATIVE_MEM) != 0) {
            result.markNativeMemSuccess();
        } else {
            result.setNativeMemError(r.getNativeMemError());
        }
        return result;
    }

    /**
     * Only the two collapsed formats get their own codes; JFR and any other format map to
     * OUTPUT_JFR.
     */
    private static int output(Configuration.Format format) {
        switch (format) {
            case COLLAPSED_WITH_SAMPLES:
                return AlibabaProfiler.OUTPUT_COLLAPSED_SAMPLES;
            case COLLAPSED_WITH_TOTAL:
                return AlibabaProfiler.OUTPUT_COLLAPSED_TOTAL;
            default:
                return AlibabaProfiler.OUTPUT_JFR;
        }
    }

    /**
     * The engine goes on; the profile holds what it sampled since the last collect.
     */
    @Override
    protected Profile doCollect(Instant start) {
        return takeProfile(start, false);
    }

    @Override
    protected Profile doStop() {
        // The caller gives no start here, so stop uses windowStart: the end of the last collect,
        // or the engine start.
        return takeProfile(windowStart, true);
    }

    /**
     * The data goes to a temporary file, which the profile deletes on release.
     */
    private Profile takeProfile(Instant start, boolean stop) {
        try {
            // The suffix follows the format: .jfr for JFR and .txt for both collapsed formats.
            Path path = Files.createTempFile("cpc-ap-", config.getOutputFormat() == Configuration.Format.JFR ? ".jfr" : ".txt");
            // stop ends the engine and writes its data; dump writes without stopping, which lets
            // collect keep sampling.
            if (stop) {
                profiler.stop(path.toString());
            } else {
                profiler.dump(path.toString());
            }
            // Reset after the write, so the next profile begins at the same instant this one ends.
            windowStart = Instant.now();
            return new AsyncProfilerProfile(start, windowStart, path);
        } catch (IOException exception) {
            // The IOException from creating the temp file is rethrown unchecked, because doCollect
            // and doStop declare no checked exceptions.
            throw new RuntimeException(exception);
        }
    }

    @Override
    protected String name() {
        return "Async Profiler Continuous Recorder";
    }

    /**
     * The six stat calls return the engine's values unchanged.
     */
    public long getThreadCpuTime(Thread thread) {
        return profiler.getThreadCpuTime(thread);
    }

    public long[] getThreadCpuTime(Thread[] threads) {
        return profiler.getThreadCpuTime(threads);
    }

    public long getThreadAllocatedBytes(Thread thread) {
        return profiler.getThreadAllocatedBytes(thread);
    }

    public long[] getThreadAllocatedBytes(Thread[] threads) {
        return profiler.getThreadAllocatedBytes(threads);
    }

    public long getThreadWallTime(Thread thread) {
        return profiler.getThreadWallTime(thread);
    }

    public long[] getThreadWallTime(Thread[] threads) {
        return profiler.getThreadWallTime(threads);
    }

    /**
     * The trace id goes to the engine in the two longs that TraceUtil makes of it.
     */
    public void setTracingContext(TracingContext context) {
        // getTraceId splits the id string into two longs, the leading part and then the last 16
        // hex digits, as SocketConnectEvent also stores them.
        long[] traceId = TraceUtil.getTraceId(context.getTraceId());
        profiler.setTracingContext(traceId[0], traceId[1], context.getSpanId(), context.getLocalRootSpanId());
    }

    public void clearTracingContext() {
        profiler.clearTracingContext();
    }

    /**
     * Uses the same split as setTracingContext, so a span is looked up by the same pair of longs
     * it was set with.
     */
    public int getWallClockSamples(String traceId, long spanId, long localRootSpanId) {
        long[] id = TraceUtil.getTraceId(traceId);
        return profiler.getWallClockSamples(id[0], id[1], spanId, localRootSpanId);
    }

    /**
     * Adds the current thread to the engine's thread filter.
     */
    public void addThread() {
        profiler.addThread();
    }

    /**
     * The reverse of addThread, for the current thread.
     */
    public void removeThread() {
        profiler.removeThread();
    }

    private static class Holder {
        public static final AsyncProfilerContinuousProfileRecorder RECORDER = new AsyncProfilerContinuousProfileRecorder();
    }
}
