// Stand-in for the unit's server, written for running the unit here. It is NOT the real server (that one commands
// the units and is not rebuilt): a plain HTTP server on 127.0.0.1 that answers the unit from files laid in a content
// folder and keeps what the unit sends in an inbox folder. No answer is built in, except the three below.
//
//   java stubs/server/StandInServer.java PORT CONTENT_DIR INBOX_DIR        (Java 17, no dependencies)
//   (a request, body included, must arrive within 5 s, so that the unit's https attempt on this http port fails
//   soon; for slow uploads raise it: java -Dsun.net.httpserver.maxReqTime=SECONDS stubs/server/StandInServer.java ...)
//
// Which file answers a request for PATH?name1=value1&name2=value2 (GET or POST alike):
//   1. CONTENT_DIR/PATH@name=value  for the first query parameter, in the order sent, that has such a file
//      (one path, several answers: e.g. media.url asked with PelnoRoFormat=metadata / png / converted-audio / html,
//      getSync.JSON.php asked with clientHash=no before the unit has credentials);
//   2. else CONTENT_DIR/PATH.once   answered once, then renamed PATH.once.served (e.g. a command list);
//   3. else CONTENT_DIR/PATH.
// A file whose first line is "#status NNN" is answered with HTTP status NNN (that line is not sent).
// Answers carry Content-Length, a content type (from the extension; for "@" files and unknown extensions from the
// first bytes), Last-Modified and "Cache-Control: no-cache"; If-Modified-Since (sent by the unit's web cache when a
// page had Last-Modified) is answered 304 when the file is unchanged. The unit's downloads send no Range, so none.
// Built in, when no file answers:
//   - .../getTime.JSON.php      {"timestamp": <this machine's clock, seconds>}, the form NTPJob reads;
//   - any POST/PUT              {"status":0,"success":true,"data":{"id":N}} (report: 200 = acknowledged;
//                               uploads read data.id; command answers are not read);
//   - anything else             404.
//   - .../databeatAuth.JSON.php (the licence check) is ALWAYS refused, file or not: HTTP 403 and
//                               {"data":{"statusDetailedMessage":...}}; DatabeatAuthJob takes only 201 as success.
// Every request that is not GET/HEAD, or that has a body, is written to INBOX_DIR/NNNN-METHOD-PATH.txt (request
// line, headers, blank line, raw body); file parts of a multipart body are also saved whole as
// INBOX_DIR/NNNN-part-FIELD-FILENAME, so an uploaded .gz can be checked intact.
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
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    private static Path content;
    private static Path inbox;
    private static final AtomicInteger counter = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java StandInServer.java PORT CONTENT_DIR INBOX_DIR");
            System.exit(2);
        }
        // NTPJob tries https first: a TLS hello never completes a request here, so end every request that is not
        // read within 5 s (this bounds request bodies too: override with -Dsun.net.httpserver.maxReqTime=SECONDS)
        if (System.getProperty("sun.net.httpserver.maxReqTime") == null)
            System.setProperty("sun.net.httpserver.maxReqTime", "5");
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
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean read = method.equals("GET") || method.equals("HEAD");
            int number = counter.incrementAndGet();
            if (!read || body.length > 0)
                keep(number, exchange, path, query, body);

            int status = 200;
            byte[] answer = new byte[0];
            String type = "application/json; charset=utf-8";
            Path file = null;
            if (path.endsWith("/databeatAuth.JSON.php")) {
                status = 403;
                answer = utf8("{\"status\":2,\"data\":{\"statusDetailedMessage\":\"Licence refused by the stand-in server\"}}");
            } else if ((file = find(path, query)) != null) {
                long modified = Files.getLastModifiedTime(file).toMillis() / 1000;
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(modified), ZoneOffset.UTC)));
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
                if (notModified(exchange.getRequestHeaders().getFirst("If-Modified-Since"), modified)) {
                    status = 304;
                } else {
                    answer = Files.readAllBytes(file);
                    String first = new String(answer, 0, Math.min(answer.length, 20), StandardCharsets.ISO_8859_1);
                    if (first.startsWith("#status ") && first.indexOf('\n') > 0) {
                        int end = first.indexOf('\n');
                        status = Integer.parseInt(first.substring(8, end).trim());
                        answer = Arrays.copyOfRange(answer, end + 1, answer.length);
                    }
                    type = type(file.getFileName().toString(), answer);
                    if (file.getFileName().toString().endsWith(".once"))
                        Files.move(file, file.resolveSibling(file.getFileName() + ".served"));
                }
            } else if (path.endsWith("/getTime.JSON.php")) {
                answer = utf8(String.format(Locale.ROOT, "{\"timestamp\":%.3f}", System.currentTimeMillis() / 1000.0));
            } else if (!read) {
                answer = utf8("{\"status\":0,\"success\":true,\"data\":{\"id\":" + number + "}}");
            } else {
                status = 404;
                type = "text/plain; charset=utf-8";
            }
            System.out.println(number + " " + method + " " + exchange.getRequestURI() + " -> " + status
                    + (file != null ? " " + content.relativize(file) : ""));
            exchange.getResponseHeaders().set("Content-Type", type);
            boolean empty = answer.length == 0 || method.equals("HEAD") || status == 304;
            exchange.sendResponseHeaders(status, empty ? -1 : answer.length);
            if (!empty)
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

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static boolean notModified(String since, long modified) {
        try {
            return since != null && modified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (Exception e) {
            return false;
        }
    }

    /** The content file for a request (see the rule at the top), or null. */
    private static Path find(String path, String query) {
        Path base = content.resolve(path.substring(1)).normalize();
        if (!base.startsWith(content) || base.equals(content))
            return null;
        List<String> names = new ArrayList<>();
        if (query != null)
            for (String pair : query.split("&"))
                names.add(base.getFileName() + "@" + URLDecoder.decode(pair, StandardCharsets.UTF_8));
        names.add(base.getFileName() + ".once");
        names.add(base.getFileName().toString());
        for (String name : names) {
            try {
                if (name.contains("/") || name.length() > 250)
                    continue;
                Path candidate = base.resolveSibling(name);
                if (Files.isRegularFile(candidate))
                    return candidate;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Writes the request to the inbox, and the file parts of a multipart body beside it. */
    private static void keep(int number, HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + "\n");
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
            head.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(utf8(head.append('\n').toString()));
        out.write(body);
        String name = path.replaceAll("[^A-Za-z0-9._-]+", "_");
        Files.write(inbox.resolve(String.format("%04d-%s%s.txt", number, exchange.getRequestMethod(), name)), out.toByteArray());

        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/") && type.contains("boundary="))
            for (byte[][] part : parts(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim())) {
                String headers = new String(part[0], StandardCharsets.UTF_8);
                String filename = value(headers, "filename");
                if (filename != null)
                    Files.write(inbox.resolve(String.format("%04d-part-%s-%s", number, value(headers, "name"),
                            filename.replaceAll("[^A-Za-z0-9._-]+", "_"))), part[1]);
            }
    }

    /** The parts of a multipart body: each its header bytes and its content bytes. */
    private static List<byte[][]> parts(byte[] body, String boundary) {
        List<byte[][]> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, blank, headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                break;
            parts.add(new byte[][]{Arrays.copyOfRange(body, headersStart, headersEnd),
                    Arrays.copyOfRange(body, headersEnd + 4, next - 2)});
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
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

    /** Content type from the file's extension; for "@" files and unknown extensions, from its first bytes. */
    private static String type(String name, byte[] data) {
        String extension = name.contains("@") || !name.contains(".") ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "vtt": return "text/vtt; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "pdf": return "application/pdf";
            case "apk": return "application/vnd.android.package-archive";
        }
        String start = new String(data, 0, Math.min(data.length, 16), StandardCharsets.ISO_8859_1);
        String text = start.stripLeading();
        if (start.startsWith("\u0089PNG")) return "image/png";
        if (start.startsWith("GIF8")) return "image/gif";
        if (start.startsWith("\u00ff\u00d8")) return "image/jpeg";
        if (start.startsWith("ID3") || (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0)) return "audio/mpeg";
        if (start.startsWith("RIFF") && start.startsWith("WAVE", 8)) return "audio/wav";
        if (start.startsWith("ftyp", 4)) return "video/mp4";
        if (start.startsWith("%PDF")) return "application/pdf";
        if (start.startsWith("WEBVTT")) return "text/vtt; charset=utf-8";
        if (text.startsWith("{") || text.startsWith("[")) return "application/json; charset=utf-8";
        if (text.startsWith("<")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }
}
