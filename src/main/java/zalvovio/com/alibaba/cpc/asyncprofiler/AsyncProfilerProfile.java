/*
 * Wraps one temp file written by the async-profiler recorder as a Profile for start..end: reading
 * opens the file, the size is its length, and release deletes it through a Cleaner.Deleter.
 */
package zalvovio.com.alibaba.cpc.asyncprofiler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import zalvovio.com.alibaba.cpc.Profile;
import zalvovio.com.alibaba.cpc.util.Cleaner;

/**
 * The data the engine dumped for start..end, in a temp file that release deletes.
 */
class AsyncProfilerProfile extends Profile {
    private final Cleaner.Deleter deleter;
    private final Path path;

    AsyncProfilerProfile(Instant start, Instant end, Path path) {
        super(start, end);
        this.path = path;
        this.deleter = new Cleaner.Deleter(path);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(this.path);
    }

    @Override
    public void doRelease() {
        deleter.clean();
    }

    @Override
    public long getSize() {
        // File.length answers 0 once the file no longer exists.
        return path.toFile().length();
    }
}
