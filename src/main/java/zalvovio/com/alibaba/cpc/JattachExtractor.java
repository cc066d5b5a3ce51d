/*
 * Command-line entry that copies the jattach binary bundled as a class-path resource for the
 * running platform to a file named jattach in the directory given as the first argument. getTarget
 * maps the detected platform to the resource name under jattach-native/, and main streams that
 * resource to disk in 4 KB chunks.
 */
package zalvovio.com.alibaba.cpc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import zalvovio.com.alibaba.cpc.util.Platform;

/**
 * Extracts the bundled jattach binary for the current platform into the given directory.
 */
public class JattachExtractor {
    /**
     * An existing jattach file in the directory is overwritten, since Files.newOutputStream
     * truncates by default; a missing resource fails with a NullPointerException from
     * requireNonNull.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            throw new IllegalArgumentException("Should specify the output directory");
        }

        String target = getTarget(Platform.current());
        try (
            InputStream in = Objects.requireNonNull(JattachExtractor.class.getClassLoader()
                .getResourceAsStream("jattach-native/" + target))
        ) {
            try (OutputStream out = Files.newOutputStream(Paths.get(args[0] + File.separator + "jattach"))) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
    }

    /**
     * Both macOS architectures share one resource name; UNSET throws, so no file is written when
     * the platform is unknown.
     */
    static String getTarget(Platform platform) {
        String target = null;
        switch (platform) {
            case LINUX_X64:
                target = "jattach-linux-x64";
                break;
            case ALPINE_X64:
                target = "jattach-alpine-x64";
                break;
            case LINUX_AARCH64:
                target = "jattach-linux-aarch64";
                break;
            case MACOS_X64:
            case MACOS_AARCH64:
                target = "jattach-macos";
                break;
            case UNSET:
                throw new RuntimeException("Unsupported platform: " + Platform.NAME + " " + Platform.ARCH);
        }
        return target;
    }
}
