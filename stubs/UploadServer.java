// Stand-in for the app's own upload server (the real one can't be had): takes a multipart/form-data
// POST on any path, keeps each file part in <dir> under its file name, and answers JSON computed
// from the request: {"files":[{"name":..,"size":..}],"fields":{name:value}}.
// Run: java stubs/UploadServer.java <port> <dir>   (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in upload server; start(port, dir) returns the running server (port 0 picks one). */
public class UploadServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("UploadServer on 127.0.0.1:" + server.getAddress().getPort() + ", files in " + args[1]);
    }

    public static HttpServer start(int port, File dir) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)").matcher(type);
        if (!"POST".equals(exchange.getRequestMethod()) || m == null || !m.find()) {
            answer(exchange, 400, "{\"error\":\"multipart/form-data POST expected\"}");
            return;
        }
        // "\r\n" in front lets the first delimiter be found like the others.
        byte[] body = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), exchange.getRequestBody().readAllBytes());
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder files = new StringBuilder();
        StringBuilder fields = new StringBuilder();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                answer(exchange, 400, "{\"error\":\"malformed multipart body\"}");
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4;
            String name = param(head, "name");
            String fileName = param(head, "filename");
            if (fileName != null) {
                // Only the last path element, so a name can't leave the folder.
                String safe = Paths.get(fileName.replace('\\', '/')).getFileName().toString();
                Files.write(new File(dir, safe).toPath(), java.util.Arrays.copyOfRange(body, from, next));
                files.append(files.length() == 0 ? "" : ",")
                        .append("{\"name\":").append(quote(safe)).append(",\"size\":").append(next - from).append('}');
            } else if (name != null) {
                fields.append(fields.length() == 0 ? "" : ",").append(quote(name)).append(':')
                        .append(quote(new String(body, from, next - from, StandardCharsets.UTF_8)));
            }
            at = next;
        }
        answer(exchange, 200, "{\"files\":[" + files + "],\"fields\":{" + fields + "}}");
    }

    private static String param(String head, String key) {
        Matcher m = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** A JSON string; quotes and control characters escaped, ' too so the answer fits in a JS '...' string. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '\'') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
