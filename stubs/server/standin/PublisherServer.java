/*
 * Stand-in for the publisher's server (www.editeur.example) and its statistics server
 * (www.editeur-stats.example), which can't be had here. It listens on a free port of this
 * machine and is reached through the JVM's http.proxyHost / http.proxyPort, so the app keeps
 * its own URLs. It serves the files of a content folder by host and path (the index texts of
 * applications_remote_settings/ as ISO-8859-1 bytes, as the real index is sent) and records
 * each statistics line it receives, answering OK.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PublisherServer {

    public static final String STATS_PATH = "/stats/stats2010_hor_java.php";

    private final File content;
    private final HttpServer server;
    /** Each statistics line received, in order. */
    public final List<String> stats = new CopyOnWriteArrayList<>();
    /** Each URL asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PublisherServer(File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        String path = uri.getRawPath();
        requests.add("http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        if (path.equals(STATS_PATH)) {
            stats.add(uri.getRawQuery() == null ? "" : uri.getRawQuery());
            send(exchange, 200, "OK".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        File file = new File(new File(content, host), path).getCanonicalFile();
        if (!file.getPath().startsWith(content.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (path.startsWith("/applications_remote_settings/")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).getBytes(StandardCharsets.ISO_8859_1);
        }
        send(exchange, 200, bytes);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
