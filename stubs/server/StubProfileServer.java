/*
 * Stand-in for the profile server behind agent.upload_server and for the OSS service behind
 * agent.oss_endpoint, neither of which can be had. It is not part of the agent. Run it with
 *
 *     java stubs/server/StubProfileServer.java <port> <dir>
 *
 * It listens on localhost:<port> and stores what it receives under <dir>:
 * - POST (any path), multipart/form-data with the fields appName and file: the file part is stored
 *   as <dir>/<appName>/<filename of the part>.
 * - PUT /<bucket>/<key>: the body is stored as <dir>/<bucket>/<key> and answered with an ETag
 *   header holding the MD5 (hex) of the stored bytes.
 * Any other request, a missing part or a name leaving <dir> gets a 4xx answer.
 */

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubProfileServer {
    private static final Pattern BOUNDARY =
            Pattern.compile("(?i)boundary\\s*=\\s*(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern DISPOSITION_PARAM =
            Pattern.compile("(?i)(?:^|;)\\s*(name|filename)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;]*))");
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/server/StubProfileServer.java <port> <dir>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> handle(exchange, root));
        server.start();
        System.out.println("Listening on localhost:" + port + ", storing under " + root);
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                upload(exchange, root, body);
            } else if ("PUT".equals(method)) {
                putObject(exchange, root, body);
            } else {
                answer(exchange, 405, "Method " + method + " is not allowed");
            }
        } catch (BadRequest e) {
            answer(exchange, 400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void upload(HttpExchange exchange, Path root, byte[] body) throws BadRequest, IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (boundary == null || !contentType.regionMatches(true, 0, "multipart/form-data", 0, 19) || !boundary.find()) {
            throw new BadRequest("Expected a multipart/form-data body with a boundary");
        }
        Map<String, Part> parts =
                parseMultipart(body, boundary.group(1) != null ? boundary.group(1) : boundary.group(2));
        Part appName = parts.get("appName");
        Part file = parts.get("file");
        if (appName == null || file == null || file.filename == null) {
            throw new BadRequest("Expected the parts appName and file, the file with a filename");
        }
        Path dir = child(root, new String(appName.content, StandardCharsets.UTF_8));
        Path target = child(dir, file.filename);
        store(target, file.content);
        answer(exchange, 200, "Stored " + root.relativize(target));
    }

    /**
     * Any PUT is stored without checking an Authorization header or signature, unlike OSS, which
     * refuses an unsigned put to a bucket that is not writable by the public.
     */
    private static void putObject(HttpExchange exchange, Path root, byte[] body)
            throws BadRequest, IOException, NoSuchAlgorithmException {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        if (slash <= 1 || slash == path.length() - 1) {
            throw new BadRequest("Expected PUT /<bucket>/<key>");
        }
        Path bucket = child(root, path.substring(1, slash));
        Path target = child(bucket, path.substring(slash + 1));
        store(target, body);
        StringBuilder eTag = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            eTag.append(String.format("%02x", b));
        }
        exchange.getResponseHeaders().set("ETag", eTag.toString());
        exchange.sendResponseHeaders(200, -1);
    }

    /**
     * Splits a multipart body at its boundary lines; each part's content is kept byte for byte.
     * Parts are keyed by the name in their Content-Disposition header.
     */
    private static Map<String, Part> parseMultipart(byte[] body, String boundary) throws BadRequest {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        // The first boundary line may open the body, without the CRLF in front of it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) {
            throw new BadRequest("Multipart body without its boundary");
        }
        pos += delimiter.length - 2;
        while (!startsWith(body, pos, "--")) {
            if (!startsWith(body, pos, "\r\n")) {
                throw new BadRequest("Malformed multipart boundary line");
            }
            int headerEnd = indexOf(body, HEADER_END, pos);
            int contentEnd = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + HEADER_END.length);
            if (contentEnd < 0) {
                throw new BadRequest("Unterminated multipart part");
            }
            Part part = new Part();
            for (String header : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                    Matcher param = DISPOSITION_PARAM.matcher(header.substring(colon + 1));
                    while (param.find()) {
                        String value = param.group(2) != null
                                ? param.group(2).replaceAll("\\\\(.)", "$1") : param.group(3).trim();
                        if (param.group(1).equalsIgnoreCase("name")) {
                            part.name = value;
                        } else {
                            part.filename = value;
                        }
                    }
                }
            }
            part.content = Arrays.copyOfRange(body, headerEnd + HEADER_END.length, contentEnd);
            if (part.name != null) {
                parts.put(part.name, part);
            }
            pos = contentEnd + delimiter.length;
        }
        return parts;
    }

    /**
     * Resolves name under base, refusing an empty name and one that leaves base.
     */
    private static Path child(Path base, String name) throws BadRequest {
        Path path = base.resolve(name).normalize();
        if (name.isEmpty() || !path.startsWith(base) || path.equals(base)) {
            throw new BadRequest("Illegal name: " + name);
        }
        return path;
    }

    private static void store(Path target, byte[] content) throws IOException {
        Files.createDirectories(target.getParent());
        Files.write(target, content);
        System.out.println("Stored " + content.length + " bytes as " + target);
    }

    private static void answer(HttpExchange exchange, int code, String message) throws IOException {
        byte[] bytes = (message + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static boolean startsWith(byte[] body, int pos, String prefix) {
        byte[] bytes = prefix.getBytes(StandardCharsets.ISO_8859_1);
        return pos + bytes.length <= body.length
                && Arrays.equals(Arrays.copyOfRange(body, pos, pos + bytes.length), bytes);
    }

    private static int indexOf(byte[] body, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= body.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (body[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static class Part {
        String name;
        String filename;
        byte[] content;
    }

    private static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }
}
