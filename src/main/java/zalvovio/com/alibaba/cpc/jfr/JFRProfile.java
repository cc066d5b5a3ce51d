/*
 * Turns a JFR recording into a profile backed by a temporary .jfr file. The constructor copies the
 * recording's data for the start-to-end window into the file in 4 KB chunks and closes the
 * recording in every case, so callers must not use it afterwards. getInputStream opens the file
 * anew on each call, and doRelease removes it through the Cleaner.Deleter.
 */
package zalvovio.com.alibaba.cpc.jfr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import jdk.jfr.Recording;

import zalvovio.com.alibaba.cpc.Profile;
import zalvovio.com.alibaba.cpc.util.Cleaner;

class JFRProfile extends Profile {
    private final Cleaner.Deleter deleter;
    private final Path path;

    public JFRProfile(Instant start, Instant end, Recording recording) {
        super(start, end);
        try {
            this.path = Files.createTempFile("cpc-jfr-", ".jfr");
            // The deleter exists before copying starts; a failed copy and doRelease remove the file
            // through it.
            deleter = new Cleaner.Deleter(this.path);

            byte[] buffer = new byte[4096];

            try (InputStream in = recording.getStream(start, end)) {
                try (OutputStream out = Files.newOutputStream(this.path)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } catch (IOException exception) {
                // No profile exists to release the temp file, so it is deleted here.
                deleter.clean();
                throw exception;
            }
        } catch (IOException exception) {
            // Failures creating or filling the temp file surface as an unchecked exception, after
            // the recording is closed.
            throw new RuntimeException(exception);
        } finally {
            recording.close();
        }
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
        // Once doRelease has removed the file, File.length reports 0.
        return path.toFile().length();
    }
}
