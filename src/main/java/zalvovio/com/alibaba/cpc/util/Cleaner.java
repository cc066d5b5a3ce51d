/*
 * Runs a CleanProcess once its referent becomes phantom-reachable. register wraps the referent in
 * a Cleaner bound to one shared ReferenceQueue and links it at the head of a static doubly linked
 * list. The list keeps each Cleaner strongly reachable, because a PhantomReference that is itself
 * collected is never enqueued. A daemon thread started at class load blocks on the queue, unlinks
 * each enqueued Cleaner, runs its process, and logs any throwable before waiting again.
 */
package zalvovio.com.alibaba.cpc.util;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Cleaner extends PhantomReference<Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final static ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();

    static {
        // The loop never exits, and daemon status lets the JVM stop without waiting for it.
        final Thread thread = new Thread(() -> {
            LOGGER.debug("CPC Cleaner Thread started");
            while (true) {
                try {
                    Cleaner cleaner = (Cleaner) QUEUE.remove();
                    // Counts every Cleaner taken off the queue, including ones whose clean later
                    // throws.
                    Cleaner.CLEAN_COUNT++;
                    // Unlinked before clean runs, so the Cleaner leaves the list even when clean
                    // throws.
                    remove(cleaner);
                    cleaner.process.clean();
                } catch (Throwable t) {
                    LOGGER.error("Exception occurred during cleaning", t);
                }
            }
        }, "CPC Cleaner Thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Head of the list. New registrations go in front, so the oldest sit at the tail.
     */
    private static Cleaner FIRST;

    private static long CLEAN_COUNT;

    private final CleanProcess process;

    private Cleaner prev;

    private Cleaner next;

    /**
     * Private, so instances come only from register, which also links them into the list.
     */
    private Cleaner(Object referent, CleanProcess process) {
        super(referent, QUEUE);
        this.process = process;
    }

    static long cleanCount() {
        return CLEAN_COUNT;
    }

    /**
     * process must not be null. t is held only through the phantom reference.
     */
    public static <T> void register(T t, CleanProcess process) {
        // Rejecting a null process here means the cleaner thread never meets one.
        if (process == null) {
            throw new IllegalArgumentException();
        }
        add(new Cleaner(t, process));
    }

    /**
     * Synchronized on the class together with remove, so registering threads and the cleaner
     * thread never edit links at the same time.
     */
    private static synchronized void add(Cleaner c) {
        assert c.prev == null;
        assert c.next == null;
        if (FIRST != null) {
            c.next = FIRST;
            FIRST.prev = c;
        }
        FIRST = c;
    }

    private static synchronized void remove(Cleaner c) {
        // A node that is not the head always had its prev set when a newer node was added in front
        // of it, so c.prev is non-null here.
        if (FIRST != c) {
            c.prev.next = c.next;
            if (c.next != null) {
                c.next.prev = c.prev;
            }
        } else {
            if (c.next != null) {
                c.next.prev = null;
            }
            FIRST = c.next;
        }
        c.next = null;
        c.prev = null;
    }

    public static class Deleter implements CleanProcess {

        private Path path;

        public Deleter(Path path) {
            this.path = path;
        }

        @Override
        public void clean() {
            // path is null after the first call, so a repeat call does nothing.
            if (path != null && path.toFile().exists()) {
                LOGGER.debug("Delete profiling data: {}", path);
                try {
                    // Files.delete can still throw if the file vanishes after the exists check.
                    // That IOException is logged, and path is cleared anyway.
                    Files.delete(path);
                } catch (IOException e) {
                    LOGGER.error("Filed to delete {}", path);
                }
            }
            path = null;
        }
    }

    @FunctionalInterface
    public interface CleanProcess {
        void clean();
    }

}
