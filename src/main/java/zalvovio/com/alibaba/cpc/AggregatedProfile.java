/*
 * Combines several Profile objects into one that spans the earliest start to the latest end of its
 * parts. With CompressionMode.NONE it keeps the parts and streams them back to back. With GZIP it
 * copies every part into one gzip temp file, releases the parts and owns that file instead. The
 * compressed flag selects which of the two states getInputStream, doRelease and getSize read. A
 * deleter for the temp file is registered with Cleaner and is also run by doRelease.
 */
package zalvovio.com.alibaba.cpc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import zalvovio.com.alibaba.cpc.util.Cleaner;
import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;

/**
 * An aggregated profile, aggregate multiple input streams into one
 */
class AggregatedProfile extends Profile {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Set only in the uncompressed form; doRelease nulls it after releasing each part.
     */
    private List<Profile> profiles;

    /**
     * True only for the temp-file form built by the GZIP path.
     */
    private boolean compressed;

    private Path path;

    /**
     * Deletes path; the same instance is registered with Cleaner and called by doRelease.
     */
    private Cleaner.Deleter deleter;

    private AggregatedProfile(Instant start, Instant end, List<Profile> profiles) {
        super(start, end);
        this.profiles = profiles;
    }

    private AggregatedProfile(Instant start, Instant end, Path path) {
        super(start, end);
        compressed = true;
        this.path = path;
        // register a cleaner to delete it
        deleter = new Cleaner.Deleter(path);
        Cleaner.register(this, deleter);
    }

    /**
     * Build an aggregated profile upon given profiles
     *
     * @param profiles given profiles
     * @param mode     a mode describes whether the profile should be compressed
     * @return An aggregated profile
     */
    public static AggregatedProfile build(List<Profile> profiles, CompressionMode mode) throws IOException {

        if (profiles == null || profiles.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // Seeded from the first profile and widened by the rest; for example, parts spanning
        // 10..15 and 8..12 give 8..15.
        Instant minStart = profiles.get(0).getStart();
        Instant maxEnd = profiles.get(0).getEnd();

        for (int i = 1; i < profiles.size(); i++) {

            Profile profile = profiles.get(i);
            final Instant start = profile.getStart();
            final Instant end = profile.end;

            if (start.isBefore(minStart)) {
                minStart = start;
            }

            if (end.isAfter(maxEnd)) {
                maxEnd = end;
            }
        }

        // NONE returns before the try, so the parts are not released here; doRelease releases them
        // later.
        if (mode == CompressionMode.NONE) {
            return new AggregatedProfile(minStart, maxEnd, profiles);
        }

        OutputStream os = null;
        Path output = null;

        try {

            switch (mode) {
                case GZIP:
                    // write to temp file
                    output = Files.createTempFile("cpc", ".jfr.gzip");
                    // Buffering sits below the gzip layer and batches its compressed output before
                    // it reaches the file.
                    os = new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(output)));

                    LOGGER.debug("Compressed output {}", output);

                    // Parts are written in list order into one gzip stream, so the file
                    // decompresses to their raw bytes concatenated.
                    for (Profile profile : profiles) {
                        try (InputStream in = profile.getInputStream()) {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                os.write(buffer, 0, count);
                            }
                        }
                    }

                    // The finally block still runs before the caller receives this object, so by
                    // then the parts are released and os is closed, which writes the gzip trailer.
                    return new AggregatedProfile(minStart, maxEnd, output);
                default:
                    // Only GZIP can reach this switch, since NONE returned above.
                    throw new RuntimeException("Should not reach here");
            }

        } catch (IOException e) {
            // No profile owns the temp file yet, so it is deleted here.
            if (output != null) {
                output.toFile().delete();
            }
            throw e;
        } finally {
            // In the GZIP path the sources are released whether copying succeeded or failed, so
            // after a successful copy the temp file holds the only copy.
            for (Profile profile : profiles) {
                profile.release();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (compressed) {
            return Files.newInputStream(path);
        } else {
            List<InputStream> inputStreams = new ArrayList<>();
            for (Profile profile : profiles) {
                inputStreams.add(profile.getInputStream());
            }
            // All part streams are opened up front and then read one after another, giving the
            // parts concatenated in list order.
            return new SequenceInputStream(Collections.enumeration(inputStreams));
        }
    }

    @Override
    public void doRelease() {

        // The compressed form deletes its temp file; the uncompressed form passes the release on
        // to each part.
        if (compressed) {
            assert deleter != null;
            deleter.clean();
        } else {
            for (Profile profile : profiles) {
                profile.release();
            }
            profiles = null;
        }
    }

    @Override
    public long getSize() {
        // For the compressed form this is the gzip file's length on disk, not the uncompressed
        // total.
        if (path != null) {
            return path.toFile().length();
        }
        // Otherwise it is the sum of the parts' sizes, or 0 once doRelease has cleared profiles.
        if (profiles != null && !profiles.isEmpty()) {
            AtomicLong size = new AtomicLong();
            profiles.forEach(profile -> {
                size.addAndGet(profile.getSize());
            });
            return size.get();
        }
        return 0;
    }
}
