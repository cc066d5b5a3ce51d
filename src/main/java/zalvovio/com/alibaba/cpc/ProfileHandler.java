package zalvovio.com.alibaba.cpc;

import java.io.IOException;

/**
 * Receives finished profiles. The handlers here release each profile themselves once it is
 * handled. collectorStopped lets a handler finish queued work.
 */
public interface ProfileHandler {
    /**
     * Note: You should make sure the inputstream is not closed before returning from the method.
     *
     * @param profile profile
     * @throws IOException if fails to handle the profile
     */
    void fire(Profile profile) throws IOException;

    /**
     * invoked when the collector is stopped.
     */
    default void collectorStopped() {
    }
}
