// Stand-in for the unit's server (the real one commands the units and is not rebuilt here): a plain HTTP server on
// 127.0.0.1 that answers the unit from files and keeps what the unit sends, so that the unit's own code can run.
//
//   java stubs/server/StandInServer.java PORT CONTENT_DIR INBOX_DIR
//
// Answers, for a request to PATH with query name1=value1&name2=value2...:
// - CONTENT_DIR/PATH@name=value, for the first query parameter that has such a file (one path, several answers);
// - else CONTENT_DIR/PATH.once, served once and then renamed to PATH.once.served (e.g. a command list);
// - else CONTENT_DIR/PATH.
// A content file whose first line is "#status NNN" is answered with that HTTP status (the line is not sent).
// Without a content file: .../getTime.JSON.php answers this machine's clock as {"timestamp": seconds};
// .../databeatAuth.JSON.php (the licence check) is always refused (403); any other request with a body answers
// {"status":0,"success":true,"data":{"id":N}}; anything else is 404.
// Every request with a body is written to INBOX_DIR as N-METHOD-PATH.txt (request line, headers, body); the file
// parts of a multipart body are also saved as N-part-NAME-FILENAME.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    private static Path content;
    private static Path inbox;
    private static final AtomicInteger counter = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        // a TLS handshake never completes a request here: let it fail soon (the unit tries https first)
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
        content = Paths.get(args[1]).toAbsolutePath().normalize();
        inbox = Paths.get(args[2]).toAbsolutePath();
        Files.createDirectories(inbox);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + args[0] + " content " + content + " inbox " + inbox);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int number = counter.incrementAndGet();
            if (body.length > 0)
                keep(number, exchange, path, query, body);

            Path file = find(path, query);
            int status = 200;
            byte[] answer;
            if (file != null) {
                answer = Files.readAllBytes(file);
                String text = new String(answer, 0, Math.min(answer.length, 20), StandardCharsets.ISO_8859_1);
                if (text.startsWith("#status ")) {
                    int end = text.indexOf('\n');
                    status = Integer.parseInt(text.substring(8, end).trim());
                    answer = java.util.Arrays.copyOfRange(answer, end + 1, answer.length);
                }
                if (file.getFileName().toString().endsWith(".once"))
                    Files.move(file, file.resolveSibling(file.getFileName() + ".served"));
            } else if (path.endsWith("/getTime.JSON.php")) {
                answer = String.format(java.util.Locale.ROOT, "{\"timestamp\":%.3f}", System.currentTimeMillis() / 1000.0).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/databeatAuth.JSON.php")) {
                status = 403;
                answer = "{\"status\":403,\"success\":false}".getBytes(StandardCharsets.UTF_8);
            } else if (body.length > 0) {
                answer = ("{\"status\":0,\"success\":true,\"data\":{\"id\":" + number + "}}").getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                answer = new byte[0];
            }
            System.out.println(number + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                    + (file != null ? " " + content.relativize(file) : ""));
            exchange.getResponseHeaders().set("Content-Type", type(file != null ? file.toString() : path));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, head || answer.length == 0 ? -1 : answer.length);
            if (!head && answer.length > 0)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static Path find(String path, String query) {
        Path base = content.resolve(path.substring(1)).normalize();
        if (!base.startsWith(content))
            return null;
        List<Path> candidates = new ArrayList<>();
        if (query != null)
            for (String pair : query.split("&"))
                candidates.add(base.resolveSibling(base.getFileName() + "@" + URLDecoder.decode(pair, StandardCharsets.UTF_8)));
        candidates.add(base.resolveSibling(base.getFileName() + ".once"));
        candidates.add(base);
        for (Path candidate : candidates)
            if (Files.isRegularFile(candidate))
                return candidate;
        return null;
    }

    private static void keep(int number, HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + "\n");
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
            head.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        String name = path.replaceAll("[^A-Za-z0-9._-]+", "_");
        Files.write(inbox.resolve(String.format("%04d-%s%s.txt", number, exchange.getRequestMethod(), name)), out.toByteArray());

        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/") && type.contains("boundary="))
            for (byte[][] part : parts(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))) {
                String headers = new String(part[0], StandardCharsets.UTF_8);
                String field = value(headers, "name");
                String filename = value(headers, "filename");
                if (filename != null)
                    Files.write(inbox.resolve(String.format("%04d-part-%s-%s", number, field, filename.replaceAll("[^A-Za-z0-9._-]+", "_"))), part[1]);
            }
    }

    /** The parts of a multipart body: each its header bytes and its content bytes. */
    private static List<byte[][]> parts(byte[] body, String boundary) {
        List<byte[][]> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                break;
            parts.add(new byte[][]{java.util.Arrays.copyOfRange(body, headersStart, headersEnd),
                    java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2)});
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String value(String headers, String name) {
        int at = headers.indexOf(name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 2, headers.indexOf('"', at + name.length() + 2));
    }

    private static String type(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".php") || lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }
}
