package zalvovio.com.alibaba.cpc;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;

/**
 * Profile data
 */
public abstract class Profile {
    /**
     * A profile covers the interval from start to end.
     */
    protected final Instant start;
    protected final Instant end;

    private boolean released;

    public Profile(Instant start, Instant end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return start time of the profile
     */
    public Instant getStart() {
        return start;
    }


    public long getStartMillis() {
        // Sub-millisecond nanos are truncated: epoch second 2 with nano 999999 gives 2000.
        return start.getEpochSecond() * 1000 + start.getNano() / 1000000;
    }

    /**
     * @return end time of the profile
     */
    public Instant getEnd() {
        return end;
    }

    public long getEndMillis() {
        return end.getEpochSecond() * 1000 + end.getNano() / 1000000;
    }

    /**
     * Note: make sure only call this method once
     *
     * @return inputstream of the profile
     * @throws IOException if can't get input stream
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * @return size of the profile in bytes
     */
    public abstract long getSize();

    /**
     * Idempotent: doRelease runs at most once. released is set even if doRelease throws, so a
     * failed release is never retried.
     */
    public synchronized void release() {
        if (!released) {
            try {
                doRelease();
            } finally {
                released = true;
            }
        }
    }

    protected abstract void doRelease();

}
