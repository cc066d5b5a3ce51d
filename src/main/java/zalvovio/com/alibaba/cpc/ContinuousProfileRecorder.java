/*
 * Template base class for recorders: the final, synchronized start, collect and stop methods
 * enforce the lifecycle and delegate to the abstract doStart, doCollect and doStop. started
 * becomes true when the start result has any success and is cleared after doStop; subclasses set
 * available and initError.
 */
package zalvovio.com.alibaba.cpc;

import java.lang.invoke.MethodHandles;
import java.time.Instant;

import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;

public abstract class ContinuousProfileRecorder {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    protected boolean available;

    protected Configuration config;

    private boolean started;

    protected String initError;

    public void setAvailable(boolean v) {
        this.available = v;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getInitError() {
        return initError;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Checks run in a fixed order (null config, then unavailable, then already started). config is
     * stored before doStart so subclasses can read it there.
     */
    public final synchronized StartResult start(Configuration config) {
        if (config == null) {
            throw new NullPointerException("Config should not be null");
        }
        if (!available) {
            throw new UnsupportedOperationException(name() + " is unavailable");
        }
        if (started) {
            throw new IllegalStateException("Started already");
        }
        this.config = config;
        StartResult r = doStart();
        // A partial success still counts as started.
        this.started = r.isAnySuccess();
        return r;
    }

    protected abstract StartResult doStart();

    public final synchronized Profile collect(Instant start) {
        if (!started) {
            throw new IllegalStateException("Should start first");
        }
        return doCollect(start);
    }

    protected abstract Profile doCollect(Instant start);

    /**
     * Unlike collect, calling stop before start logs a warning and returns null instead of
     * throwing.
     */
    public final synchronized Profile stop() {
        if (!started) {
            LOGGER.warn("Should start first");
            return null;
        }
        assert available;
        Profile profile = doStop();
        this.started = false;
        return profile;
    }

    protected abstract Profile doStop();

    protected abstract String name();

}
