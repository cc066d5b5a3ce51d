/*
 * Separates receiving profiles from sending them: fire only queues the profile, and a daemon
 * thread started in the constructor takes each one off the queue and passes it to the subclass's
 * upload. collectorStopped sets shutdown and then blocks, checking once a second, until that
 * thread has emptied the queue and set stopped.
 */
package zalvovio.com.alibaba.cpc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public abstract class UploadBasedHandler implements ProfileHandler {
    private final BlockingQueue<Profile> profiles = new LinkedBlockingDeque<>();
    private volatile boolean shutdown;

    private final Thread uploader = new Thread(() -> {
        while (true) {
            try {
                // The one-second timeout lets the loop notice shutdown even when no profile
                // arrives.
                Profile profile = profiles.poll(1, TimeUnit.SECONDS);
                if (profile != null) {
                    upload(profile);
                }

                if (shutdown && profiles.size() == 0) {
                    stopped = true;
                    return;
                }
            } catch (InterruptedException ignore) {
                // fall through
            }
        }
    });
    private volatile boolean stopped;


    protected UploadBasedHandler(String name) {
        uploader.setName(name);
        uploader.setDaemon(true);
        uploader.start();
    }

    protected abstract void upload(Profile profile);

    @Override
    public void fire(Profile profile) {
        profiles.add(profile);
    }

    @Override
    public void collectorStopped() {
        shutdown = true;
        while (!stopped) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException ignored) {
                // fall through
            }
        }
    }
}
