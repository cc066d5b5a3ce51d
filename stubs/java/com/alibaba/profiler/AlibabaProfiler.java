/*
 * Stand-in for the Java API of the maker's profiling engine, a fork of async-profiler whose native
 * start answers an EngineStartResult; that engine is the maker's and can't be had. This one hands
 * on to the served tools.profiler:async-profiler 4.2 for sampling and dumping. Only the members
 * that AsyncProfilerContinuousProfileRecorder calls. Per-thread CPU time and allocated bytes come
 * from the JVM's thread MXBean. The served engine can't attribute wall time to a thread nor
 * wall-clock samples to a span, so both answer -1, and a span's tracing context is only kept for
 * its thread.
 */
package com.alibaba.profiler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.management.ThreadMXBean;

import one.profiler.AsyncProfiler;

public class AlibabaProfiler {

    public static final int OUTPUT_JFR = 0;
    public static final int OUTPUT_COLLAPSED_SAMPLES = 1;
    public static final int OUTPUT_COLLAPSED_TOTAL = 2;

    /**
     * A JFR chunk starts with its magic and version (8 bytes), then its size (8 bytes).
     */
    private static final int CHUNK_HEADER = 16;

    private static final ThreadMXBean THREADS = (ThreadMXBean) ManagementFactory.getThreadMXBean();

    private static AlibabaProfiler INSTANCE;

    private final AsyncProfiler profiler;

    /**
     * trace id (as TraceUtil splits it), span id and local root span id of the thread's span.
     */
    private final ThreadLocal<long[]> tracingContext = new ThreadLocal<>();

    /**
     * Output option of the served engine's dump and stop: "jfr", "collapsed" or "collapsed,total".
     */
    private String output;

    /**
     * With JFR output, the file the served engine writes its chunks to, and how many of its bytes
     * were handed out already.
     */
    private Path recording;

    private long copied;

    /**
     * With collapsed output, the served engine's counts at the last dump; its dumps are cumulative.
     */
    private Map<String, Long> dumped;

    /**
     * Stops the engines when the JVM exits while they run, so that the served engine neither dumps
     * its collapsed output to stdout nor leaves its JFR file behind.
     */
    private final Thread exitHook = new Thread(this::stopAtExit, "engine stop at exit");

    private AlibabaProfiler(AsyncProfiler profiler) {
        this.profiler = profiler;
    }

    /**
     * Loads the native library at libPath on the first call; a failed load throws
     * UnsatisfiedLinkError.
     */
    public static synchronized AlibabaProfiler getInstance(String libPath) {
        if (INSTANCE == null) {
            INSTANCE = new AlibabaProfiler(AsyncProfiler.getInstance(libPath));
        }
        return INSTANCE;
    }

    /**
     * Starts the engines set in engines (EngineStartResult's flags). Intervals: cpu and wall in
     * milliseconds, alloc and nativemem in bytes, lock in nanoseconds. An empty thread filter
     * samples every thread; otherwise wall clock samples only the added threads. A cstack of
     * "default" and a log file of "stdout" keep the engine's own choice. The served engine starts
     * all engines at once, so either all are activated or each gets its error.
     */
    public synchronized EngineStartResult start(int engines, long cpuInterval, long wallInterval, String threadFilter,
                                                long allocInterval, long lockInterval, long nativeMemInterval,
                                                String cstack, int stackDepth, int safeMode, String logFile, int output) {
        StringBuilder command = new StringBuilder("start");
        if ((engines & EngineStartResult.CPU) != 0) {
            command.append(",event=cpu,interval=").append(cpuInterval).append("ms");
        }
        if ((engines & EngineStartResult.WALL) != 0) {
            command.append(",wall=").append(wallInterval).append("ms");
            if (threadFilter != null && !threadFilter.isEmpty()) {
                command.append(",filter=").append(threadFilter);
            }
        }
        if ((engines & EngineStartResult.ALLOC) != 0) {
            command.append(",alloc=").append(allocInterval);
        }
        if ((engines & EngineStartResult.LOCK) != 0) {
            command.append(",lock=").append(lockInterval);
        }
        if ((engines & EngineStartResult.NATIVE_MEM) != 0) {
            command.append(",nativemem=").append(nativeMemInterval);
        }
        if (!"default".equals(cstack)) {
            command.append(",cstack=").append(cstack);
        }
        command.append(",jstackdepth=").append(stackDepth).append(",safemode=").append(safeMode);
        if (logFile != null && !"stdout".equals(logFile)) {
            command.append(",log=").append(logFile);
        }
        this.output = output == OUTPUT_JFR ? "jfr" : output == OUTPUT_COLLAPSED_TOTAL ? "collapsed,total" : "collapsed";
        command.append(',').append(this.output);
        try {
            if (output == OUTPUT_JFR) {
                recording = Files.createTempFile("cpc-engine-", ".jfr");
                copied = 0;
                command.append(",file=").append(recording);
            } else {
                dumped = new HashMap<>();
            }
            profiler.execute(command.toString());
            Runtime.getRuntime().addShutdownHook(exitHook);
            return new EngineStartResult(engines, null, null, null, null, null, null);
        } catch (Exception e) {
            deleteRecording();
            String error = e.getMessage();
            return new EngineStartResult(0, null,
                    (engines & EngineStartResult.CPU) != 0 ? error : null,
                    (engines & EngineStartResult.ALLOC) != 0 ? error : null,
                    (engines & EngineStartResult.WALL) != 0 ? error : null,
                    (engines & EngineStartResult.LOCK) != 0 ? error : null,
                    (engines & EngineStartResult.NATIVE_MEM) != 0 ? error : null);
        }
    }

    /**
     * Writes the data since the last dump (or the start) to file; the engines go on.
     */
    public synchronized void dump(String file) throws IOException {
        if (recording != null) {
            profiler.execute("dump,jfr");
            copyChunks(file);
        } else {
            writeNewSamples(profiler.execute("dump," + output), file);
        }
    }

    /**
     * Stops the engines and writes the data since the last dump to file.
     */
    public synchronized void stop(String file) throws IOException {
        try {
            Runtime.getRuntime().removeShutdownHook(exitHook);
        } catch (IllegalStateException exiting) {
            // the JVM exits: the hook runs after this stop and finds the engines stopped
        }
        if (recording != null) {
            try {
                profiler.execute("stop");
                copyChunks(file);
            } finally {
                deleteRecording();
            }
        } else {
            writeNewSamples(profiler.execute("stop," + output), file);
            dumped = null;
        }
    }

    /**
     * Copies the chunks finished since the last copy. The chunk still being written holds a size
     * past the end of the file.
     */
    private void copyChunks(String file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(recording.toFile(), "r");
             OutputStream out = Files.newOutputStream(Paths.get(file))) {
            long length = in.length();
            long end = copied;
            while (end + CHUNK_HEADER <= length) {
                in.seek(end + 8);
                long size = in.readLong();
                if (size <= 0 || end + size > length) {
                    break;
                }
                end += size;
            }
            in.seek(copied);
            byte[] buffer = new byte[8192];
            while (copied < end) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, end - copied));
                out.write(buffer, 0, count);
                copied += count;
            }
        }
    }

    /**
     * Writes each stack with what it gained since the last dump. Stacks that print alike are
     * summed first.
     */
    private void writeNewSamples(String collapsed, String file) throws IOException {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (String line : collapsed.split("\n")) {
            int space = line.lastIndexOf(' ');
            if (space > 0) {
                counts.merge(line.substring(0, space), Long.parseLong(line.substring(space + 1)), Long::sum);
            }
        }
        try (Writer out = Files.newBufferedWriter(Paths.get(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Long> entry : counts.entrySet()) {
                long added = entry.getValue() - dumped.getOrDefault(entry.getKey(), 0L);
                if (added > 0) {
                    out.write(entry.getKey() + " " + added + "\n");
                }
            }
        }
        dumped = counts;
    }

    private synchronized void stopAtExit() {
        try {
            profiler.execute("stop");
        } catch (Exception ignored) {
            // not running
        } finally {
            deleteRecording();
        }
    }

    private void deleteRecording() {
        if (recording != null) {
            recording.toFile().delete();
            recording = null;
        }
    }

    public long getThreadCpuTime(Thread thread) {
        return THREADS.getThreadCpuTime(thread.getId());
    }

    public long[] getThreadCpuTime(Thread[] threads) {
        return THREADS.getThreadCpuTime(ids(threads));
    }

    public long getThreadAllocatedBytes(Thread thread) {
        return THREADS.getThreadAllocatedBytes(thread.getId());
    }

    public long[] getThreadAllocatedBytes(Thread[] threads) {
        return THREADS.getThreadAllocatedBytes(ids(threads));
    }

    /**
     * -1: the served engine does not attribute wall time to threads.
     */
    public long getThreadWallTime(Thread thread) {
        return -1;
    }

    public long[] getThreadWallTime(Thread[] threads) {
        long[] times = new long[threads.length];
        Arrays.fill(times, -1);
        return times;
    }

    private static long[] ids(Thread[] threads) {
        long[] ids = new long[threads.length];
        for (int i = 0; i < threads.length; i++) {
            ids[i] = threads[i].getId();
        }
        return ids;
    }

    public void setTracingContext(long traceIdL, long traceIdH, long spanId, long localRootSpanId) {
        tracingContext.set(new long[]{traceIdL, traceIdH, spanId, localRootSpanId});
    }

    public void clearTracingContext() {
        tracingContext.remove();
    }

    /**
     * -1: the served engine does not tag its wall-clock samples with spans.
     */
    public int getWallClockSamples(long traceIdL, long traceIdH, long spanId, long localRootSpanId) {
        return -1;
    }

    /**
     * With a thread filter, wall clock samples the current thread from now on.
     */
    public void addThread() {
        profiler.addThread(Thread.currentThread());
    }

    public void removeThread() {
        profiler.removeThread(Thread.currentThread());
    }
}
