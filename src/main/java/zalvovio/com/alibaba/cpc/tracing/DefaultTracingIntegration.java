/*
 * Connects span callbacks to the async-profiler recorder and to JFR socket-connect events. Each
 * thread keeps its current TracingContext in a thread-local. onSpanStarted stores the context and
 * then registers the thread with the recorder, and onSpanFinished undoes both in reverse order.
 * Recorder calls run only when the recorder is both available and started, and any throwable they
 * raise is logged rather than passed to the caller. Socket-connect events are begun and committed
 * only when the thread's context is valid and the JFR check on the shared config passes.
 */
package zalvovio.com.alibaba.cpc.tracing;

import java.lang.invoke.MethodHandles;

import zalvovio.com.alibaba.cpc.Configuration;
import zalvovio.com.alibaba.cpc.asyncprofiler.AsyncProfilerContinuousProfileRecorder;
import zalvovio.com.alibaba.cpc.asyncprofiler.tracing.TracingContext;
import zalvovio.com.alibaba.cpc.events.SocketConnectEvent;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;
import zalvovio.com.alibaba.cpc.util.TraceUtil;

public class DefaultTracingIntegration implements TracingIntegration {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Each thread starts with an empty TracingContext, so socketConnectStart can call isValid
     * without a null check before any span has begun.
     */
    private static final ThreadLocal<TracingContext> contextThreadLocal = ThreadLocal.withInitial(TracingContext::new);

    /**
     * Holds the event begun by socketConnectStart on this thread until socketConnectEnd on the
     * same thread commits it.
     */
    private static final ThreadLocal<SocketConnectEvent> socketConnect = new ThreadLocal<>();

    /**
     * Read by the JFR check in the socket methods, and replaced by instance when a different
     * Configuration object is passed.
     */
    private Configuration config;

    private DefaultTracingIntegration() {
    }

    private DefaultTracingIntegration(Configuration config) {
        this.config = config;
    }

    private static DefaultTracingIntegration INSTANCE;

    /**
     * Lazily creates the single shared instance. The config is compared by reference, not equals,
     * and a different object replaces the config on the existing instance, so every holder sees
     * the latest one.
     */
    public synchronized static DefaultTracingIntegration instance(Configuration config) {
        if (INSTANCE == null) {
            INSTANCE = new DefaultTracingIntegration(config);
        }
        if (INSTANCE.config != config) {
            INSTANCE.config = config;
        }
        return INSTANCE;
    }

    private final AsyncProfilerContinuousProfileRecorder ASYNC_RECORDER = AsyncProfilerContinuousProfileRecorder.instance();

    @Override
    public void onSpanStarted(String traceId, long spanId, long localRootSpanId) {
        // create tls
        setTracingContext(traceId, spanId, localRootSpanId);
        // Runs after the context is set, so the recorder already has this span's ids when the
        // thread is added.
        addThread();
    }

    @Override
    public void onSpanFinished() {
        // The thread is removed before the context is reset, which mirrors onSpanStarted in
        // reverse.
        removeThread();
        // clear tls
        clearTracingContext();
    }

    @Override
    public void setTracingContext(TracingContext context) {
        // When the recorder is off, the thread-local is not updated either, so the socket methods
        // keep seeing the previous context.
        if (!checkAsyncProfiler()) {
            return;
        }
        // Stored before the recorder call, so the thread keeps the new context even if the
        // recorder throws.
        contextThreadLocal.set(context);
        try {
            ASYNC_RECORDER.setTracingContext(context);
        } catch (Throwable throwable) {
            LOGGER.error(throwable.getMessage(), throwable);
        }
    }

    @Override
    public void setTracingContext(String traceId, long spanId, long localRootSpanId) {
        setTracingContext(new TracingContext(traceId, spanId, localRootSpanId));
    }

    @Override
    public void clearTracingContext() {
        if (!checkAsyncProfiler()) {
            return;
        }

        try {
            // A fresh empty context is set instead of removing the entry, so later get calls never
            // return null, and isValid on the empty context stops socket events.
            contextThreadLocal.set(new TracingContext());
            ASYNC_RECORDER.clearTracingContext();
        } catch (Throwable throwable) {
            LOGGER.error(throwable.getMessage(), throwable);
        }
    }

    @Override
    public int getWallClockSamples(String traceId, long spanId, long localRootSpanId) {
        // Negative results tell the caller why no count came back: -3 means the recorder is
        // unavailable, -2 means it is not started, and -4 means it threw.
        if (!ASYNC_RECORDER.isAvailable()) {
            return -3;
        }
        // check async-profiler enabled
        if (!ASYNC_RECORDER.isStarted()) {
            return -2;
        }

        try {
            return ASYNC_RECORDER.getWallClockSamples(traceId, spanId, localRootSpanId);
        } catch (Throwable throwable) {
            LOGGER.error(throwable.getMessage(), throwable);
            return -4;
        }
    }

    private interface AsyncProfilerNoReturnInvoker {
        void invoke();
    }

    /**
     * This is the shared gate for addThread and removeThread. It runs the recorder call only when
     * the recorder is available and started, and it logs any throwable so that none reaches the
     * span callbacks.
     */
    private void threadWrapper(AsyncProfilerNoReturnInvoker invoker) {
        // check async-profiler enabled
        if (!checkAsyncProfiler()) {
            return;
        }

        try {
            invoker.invoke();
        } catch (Throwable throwable) {
            LOGGER.error(throwable.getMessage(), throwable);
        }
    }

    @Override
    public void addThread() {
        threadWrapper(ASYNC_RECORDER::addThread);
    }

    @Override
    public void removeThread() {
        threadWrapper(ASYNC_RECORDER::removeThread);
    }

    @Override
    public boolean checkThread() {
        // check async-profiler enabled
        if (!checkAsyncProfiler()) {
            return false;
        }
        return false;
    }

    @Override
    public void socketConnectStart() {
        // The event carries the active span's ids taken from this thread's context. An invalid
        // context, such as the empty one left by clearTracingContext, means nothing is recorded.
        TracingContext context = contextThreadLocal.get();
        // check jfr enabled
        if (!context.isValid() || !Util.checkJFR(config)) {
            return;
        }

        // create socket connect event
        SocketConnectEvent socketConnectEvent = new SocketConnectEvent(
                TraceUtil.getTraceId(context.getTraceId()), context.getSpanId(), context.getLocalRootSpanId()
        );
        // begin is called here and commit is called in socketConnectEnd, so the event covers the
        // connect between them.
        socketConnectEvent.begin();
        // put into tls
        socketConnect.set(socketConnectEvent);
    }

    @Override
    public void socketConnectEnd() {
        TracingContext context = contextThreadLocal.get();
        // check jfr enabled
        if (!context.isValid() || !Util.checkJFR(config)) {
            return;
        }

        // socket connected
        SocketConnectEvent traceSocketConnectEvent = socketConnect.get();
        // This is null when socketConnectStart created no event on this thread, for example
        // because JFR was off at that moment.
        if (traceSocketConnectEvent != null) {
            traceSocketConnectEvent.commit();
        }
    }

    /**
     * Being available is not enough; the recorder must also have been started.
     */
    private boolean checkAsyncProfiler() {
        return ASYNC_RECORDER.isAvailable() && ASYNC_RECORDER.isStarted();
    }
}
