/*
 * Defines the calls the tracing layer makes on a profiler integration: span start and finish, the
 * per-thread tracing context, wall-clock sample lookup, thread registration and socket-connect
 * timing. NoOp is the inactive implementation. Its void methods do nothing, checkThread returns
 * false, and getWallClockSamples returns NO_OP_TRACING_INTEGRATION.
 */
package zalvovio.com.alibaba.cpc.tracing;

import zalvovio.com.alibaba.cpc.asyncprofiler.tracing.TracingContext;

public interface TracingIntegration {
    /**
     * Lies well below the -2 to -4 codes that the default integration returns, so a caller can
     * tell that no integration is registered apart from a profiler state.
     */
    int NO_OP_TRACING_INTEGRATION = -100;

    void onSpanStarted(String traceId, long spanId, long localRootSpanId);

    void onSpanFinished();

    void setTracingContext(TracingContext context);

    void setTracingContext(String traceId, long spanId, long localRootSpanId);

    void clearTracingContext();

    /**
     * Returns a sample count, or a negative status code when no count is available.
     */
    int getWallClockSamples(String traceId, long spanId, long localRootSpanId);

    void addThread();

    void removeThread();

    boolean checkThread();

    void socketConnectStart();

    void socketConnectEnd();

    final class NoOp implements TracingIntegration {
        /**
         * Shared stateless instance. TracingProfiling compares against it by reference in
         * compareAndSet, so it must stay the one instance that is used.
         */
        public static final TracingIntegration INSTANCE = new NoOp();

        @Override
        public void onSpanStarted(String traceId, long spanId, long localRootSpanId) {
        }

        @Override
        public void onSpanFinished() {
        }

        @Override
        public void setTracingContext(TracingContext context) {

        }

        @Override
        public void setTracingContext(String traceId, long spanId, long localRootSpanId) {

        }

        @Override
        public void clearTracingContext() {

        }

        @Override
        public int getWallClockSamples(String traceId, long spanId, long localRootSpanId) {
            return NO_OP_TRACING_INTEGRATION;
        }

        @Override
        public void addThread() {

        }

        @Override
        public void removeThread() {

        }

        @Override
        public boolean checkThread() {
            return false;
        }

        @Override
        public void socketConnectStart() {

        }

        @Override
        public void socketConnectEnd() {

        }
    }
}
