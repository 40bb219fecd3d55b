/*
 * Stand-in for the app's content server, which can't be had here: a small HTTP server on this
 * machine that serves the data files in stubs/contentserver/data. A request path names its file
 * (/publication/1 -> data/publication/1.json, /feeds/top.xml -> data/feeds/top.xml); a category's
 * children (/category?parent_id=5) are data/category/parent-5.json. "{base}" in a file becomes the
 * server's own address, and a publication's Last-Modified header is its file's modification time
 * as an HTTP-date. Missing files answer 404.
 *
 * Start it alone: java -cp target/classes contentserver.ContentServer [port]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class ContentServer {
    /** The port of the BaseUrl setting in res/xml/remote_config_defaults.xml. */
    public static final int DEFAULT_PORT = 18765;
    public static final Path DATA = Paths.get("stubs", "contentserver", "data");

    private final HttpServer server;

    public ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        if (query != null && query.matches("(.*&)?parent_id=-?\\d+(&.*)?")) {
            path += "/parent-" + query.replaceAll(".*parent_id=(-?\\d+).*", "$1");
        }
        Path file = DATA.resolve(path.contains(".") ? path : path + ".json").normalize();
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".xml") ? "text/xml" : "application/json");
        if (path.startsWith("publication/")) {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Content server at " + server.baseUrl() + " serving " + DATA.toAbsolutePath());
    }
}
