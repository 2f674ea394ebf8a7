// Stand-in for the game's platform server and the TestIn crash server: one small HTTP server on localhost that
// serves the files of a folder (GET and HEAD, Range answered with 206, query strings ignored, 404 for a missing
// file). A POST to /cpi/crash is appended to crash.log in that folder and answered {"en":0}.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LocalServer {
    private final HttpServer server;
    private final File folder;

    private LocalServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LocalServer start(int port, File folder) throws IOException {
        return new LocalServer(port, folder);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && "/cpi/crash".equals(path)) {
            try (OutputStream log = new FileOutputStream(new File(folder, "crash.log"), true)) {
                exchange.getRequestBody().transferTo(log);
                log.write('\n');
            }
            byte[] answer = "{\"en\":0}".getBytes(StandardCharsets.UTF_8);
            reply(exchange, 200, answer, 0, answer.length);
            return;
        }
        File file = new File(folder, path);
        if (!file.isFile()) {
            reply(exchange, 404, new byte[0], 0, 0);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            reply(exchange, 200, data, 0, data.length);
            return;
        }
        // Only one range of the form from- or from-to is read, though HTTP also allows suffix
        // ranges (bytes=-N) and lists of ranges; an end past the file is cut to its last byte, so
        // bytes=0-5000 on 1000 bytes gives 0-999.
        String[] bounds = range.substring(6).split("-", 2);
        int from = Integer.parseInt(bounds[0]);
        int to = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        reply(exchange, 206, data, from, to - from + 1);
    }

    private static void reply(HttpExchange exchange, int status, byte[] data, int from, int length)
            throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
        exchange.sendResponseHeaders(status, head || length == 0 ? -1 : length);
        if (!head) {
            exchange.getResponseBody().write(data, from, length);
        }
        exchange.close();
    }
}
