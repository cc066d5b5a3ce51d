/*
 * Checks that the shared SimpleLogger rolls its file over at the configured size of 1k and keeps
 * only the one backup its config allows.
 */
package zalvovio.com.alibaba.cpc.util;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimpleLoggerTest {

    @TempDir
    Path dir;

    @Test
    void logFileRollsOverAtItsSizeKeepingTheBackups() {
        File log = dir.resolve("cpc.log").toFile();
        SimpleLogger logger = SimpleLogger.instance();
        logger.init(new LogConfig("info", log.getPath(), "stdout", "1k", 1));
        try {
            for (int i = 0; i < 60; i++) {
                logger.info("line {} of the rolled log", i);
            }
        } finally {
            // The logger is shared, so it is reset to stdout even if logging throws, keeping later
            // tests from writing into the temporary directory.
            logger.init(new LogConfig("info", "stdout", "stdout", "10m", 2));
        }
        // Sixty lines exceed 1024 bytes, so exactly one rollover happened. The backup .1 holds a
        // full file, no .2 exists with one backup allowed, and the current file holds only what
        // came after.
        assertTrue(new File(log.getPath() + ".1").length() >= 1024);
        assertFalse(new File(log.getPath() + ".2").exists());
        assertTrue(log.length() > 0 && log.length() < 1024);
    }
}
