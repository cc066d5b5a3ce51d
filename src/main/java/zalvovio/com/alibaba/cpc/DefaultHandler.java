/*
 * Saves each profile as a local file and keeps the saved files within a count limit and a total
 * byte limit. fire first calls ensureSpace, which deletes the oldest files this handler saved
 * until the new profile fits. It then copies the profile's stream into a temporary sibling file
 * and renames that file to the final name. The saved paths and their summed size live in
 * writtenFiles and writtenFileSize, which only fire changes, directly or through ensureSpace,
 * while holding the instance lock.
 */
package zalvovio.com.alibaba.cpc;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;

public class DefaultHandler implements ProfileHandler {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Supplies the destination directory, the optional fixed file name and the two limits; a limit
     * of zero or less disables that check.
     */
    private final Arguments arguments;

    DefaultHandler(Arguments arguments) {
        this.arguments = arguments;
    }

    /**
     * Sum of the sizes recorded in writtenFiles, kept in step with it: raised for each saved
     * profile and lowered for each file dropped.
     */
    private long writtenFileSize;

    /**
     * Saved files in the order written, so index 0 is the oldest and is the first one deleted.
     */
    private final List<ProfileMeta> writtenFiles = new ArrayList<>();

    /**
     * Synchronized so concurrent calls cannot interleave the space check, the write and the
     * bookkeeping. Exceptions are logged, not thrown, and the profile is released in every case,
     * including the early returns.
     */
    @Override
    public synchronized void fire(Profile profile) {
        try {
            if (!ensureSpace(profile.getSize())) {
                LOGGER.error("Failed to ensure file space");
                return;
            }
            // A non-empty destName is used as is; otherwise the name is built from the arguments
            // and the profile's end time.
            Path finalPath = Paths.get(arguments.destDir.getAbsolutePath(),
                arguments.destName == null || arguments.destName.isEmpty()
                    ? Utils.buildProfileName(arguments, Date.from(profile.getEnd()))
                    : arguments.destName);
            // Writing under a .tmp name and renaming afterwards means the final path only appears
            // once the copy has finished.
            Path tmpPath = Paths.get(finalPath + ".tmp");
            File file = tmpPath.toFile();
            if (file.exists()) {
                if (file.isDirectory()) {
                    LOGGER.error("Failed to save the current profile since Destination exists and is a directory: "
                        + tmpPath);
                    return;
                }

                // Delete the old temporary file, if exists
                if (!file.delete()) {
                    throw new RuntimeException("Failed to delete the old file specified by the destination: " + tmpPath);
                }
                LOGGER.debug("Delete the old file specified by the destination: " + tmpPath);
            } else {
                if (!file.createNewFile()) {
                    throw new RuntimeException("Failed to create: " + tmpPath);
                }
            }

            byte[] buffer = new byte[4096];

            try (InputStream in = profile.getInputStream(); OutputStream out = Files.newOutputStream(tmpPath)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            LOGGER.info("write profile to " + tmpPath + " successfully");

            // A failed rename throws into the catch below, so the profile is neither recorded nor
            // counted against the limits.
            if (!tmpPath.toFile().renameTo(finalPath.toFile())) {
                throw new RuntimeException(String.format("failed to rename %s to %s", tmpPath, finalPath));
            }
            // The recorded size comes from getSize, not from the number of bytes actually copied.
            writtenFiles.add(new ProfileMeta(finalPath, profile.getSize()));
            writtenFileSize += profile.getSize();

            LOGGER.info("renamed {} to {}", tmpPath, finalPath);
            LOGGER.info("The size of all written files: {}, file number {}",
                writtenFileSize, writtenFiles.size());
        } catch (Exception e) {
            LOGGER.error("Failed to file profile: {}", e.getMessage());
        } finally {
            profile.release();
        }
    }

    /**
     * Returns true once one more file of profileSize bytes fits both limits, deleting the oldest
     * saved file each round until it does. Example: limits of 3 files and 100 bytes, saved sizes
     * 40, 30 and 20, and a 25-byte profile; 4 files and 115 bytes both fail, dropping the 40
     * leaves 3 files and 75 bytes, which fits. Returns false when nothing is left to drop or after
     * 1000 rounds.
     */
    private boolean ensureSpace(long profileSize) {
        LOGGER.info("max file size: {}, max file number {}, written file size {}, "
                + "written file number {}, current file size {}",
            arguments.maxFileSize, arguments.maxFileNumber,
            writtenFileSize, writtenFiles.size(), profileSize);
        int maxLoop = 1000;
        int loops = 0;
        while (true) {
            if (loops++ >= maxLoop) {
                LOGGER.error("failed to ensure space: too many loops");
                return false;
            }
            final long newSize = writtenFileSize + profileSize;
            final int newNumber = writtenFiles.size() + 1;
            final boolean fileNumberFit = arguments.maxFileNumber <= 0 || newNumber <= arguments.maxFileNumber;
            final boolean fileSizeFit = arguments.maxFileSize <= 0 || newSize <= arguments.maxFileSize;
            if (fileNumberFit && fileSizeFit) {
                LOGGER.info("ensure space successfully");
                return true;
            }
            // Limits still exceeded with no saved file left means this profile alone is over a
            // limit.
            if (writtenFiles.isEmpty()) {
                LOGGER.info("failed to ensure space: single profile size {} is greater than {}",
                    newSize, arguments.maxFileSize);
                return false;
            }

            // Drop the oldest written profile to make room
            final long size = writtenFiles.get(0).size;
            // The entry leaves the accounting even when its file is already gone, so the totals
            // track only what this handler saved.
            writtenFileSize -= size;
            ProfileMeta pm = writtenFiles.remove(0);
            File f = pm.path.toFile();
            if (f.exists()) {
                f.delete();
                LOGGER.info("deleted 1 profile (size {}) to make space, "
                        + "after deleting, the space is {} (total {} files)",
                    size, writtenFileSize, writtenFiles.size());
            } else {
                LOGGER.info("profile (size {}) has been deleted by other process, the current space is {} (total {} files)",
                    size, writtenFileSize, writtenFiles.size());
            }
        }
    }

    /**
     * Path and size of one saved profile, used to take its share back out of writtenFileSize when
     * it is deleted.
     */
    private static class ProfileMeta {
        Path path;
        long size;

        ProfileMeta(Path path, long size) {
            this.path = path;
            this.size = size;
        }
    }
}
