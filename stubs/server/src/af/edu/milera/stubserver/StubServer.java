package af.edu.milera.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Replacement for the app's backend (REST under /api/, uploaded files under /public/) and its
 * socket.io server (own port). Binds 127.0.0.1 only. Seeded from stubs/server/seed.json.
 * Run on its own: StubServer [httpPort [socketPort]] (defaults 8080 / 8081).
 */
public final class StubServer {
    private final HttpServer http;
    private final Sockets sockets;
    final Store store;
    final Path files;
    private final Api api;

    private StubServer(int port, int socketPort) throws IOException {
        store = new Store(Store.M.readTree(seed()));
        files = Files.createTempDirectory("stubserver");
        // The REST and file server is likewise bound to loopback only, so the app must run on this
        // machine or have its traffic forwarded here.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        sockets = new Sockets(store, socketPort == 0 ? freePort() : socketPort);
        api = new Api(this, sockets);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(8));
    }

    /** Starts both servers; port 0 picks free ports. */
    public static StubServer start(int port) { return start(port, 0); }

    public static StubServer start(int port, int socketPort) {
        try {
            StubServer s = new StubServer(port, socketPort);
            s.http.start();
            s.sockets.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int socketPort() { return sockets.port; }
    /** the app's "server" setting */
    public String baseUrl() { return "http://127.0.0.1:" + httpPort() + "/"; }
    /** the app's "api" setting */
    public String apiUrl() { return baseUrl() + "api/"; }
    public String socketUrl() { return "http://127.0.0.1:" + socketPort(); }
    /** how many welcomes the socket server has had for a user id */
    public int welcomes(String userId) {
        synchronized (store) {
            return sockets.welcomes.getOrDefault(userId, 0);
        }
    }
    /** the value the app must send in the apiKey header */
    public String apiKey() { return store.config.path("api_key").asText(""); }
    /** the app version the socket server announces after each welcome (seed.json's config.app_version) */
    public void appVersion(String version, int force, String message) {
        synchronized (store) { store.config.putObject("app_version").put("version", version).put("force", force).put("message", message); }
    }

    public void stop() {
        sockets.stop();
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("stub server: server " + s.baseUrl() + "  api " + s.apiUrl() + "  socket " + s.socketUrl()
                + "  apiKey " + s.apiKey() + "  files " + s.files);
    }

    /** seed.json: -Dstubserver.seed, else stubs/server/seed.json under the working directory or its parents */
    private static byte[] seed() throws IOException {
        String prop = System.getProperty("stubserver.seed");
        if (prop != null) return Files.readAllBytes(Paths.get(prop));
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/seed.json");
            if (f.isFile()) return Files.readAllBytes(f.toPath());
        }
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in != null) return in.readAllBytes();
        }
        throw new IOException("stubs/server/seed.json not found (set -Dstubserver.seed=PATH)");
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            if (path.startsWith("/api/")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                JsonNode answer = api.handle(ex.getRequestMethod(), path.substring(5), ex.getRequestHeaders(), body);
                send(ex, 200, "application/json; charset=utf-8", Store.M.writeValueAsBytes(answer));
            } else {
                serveFile(ex, path.substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObjectNode err = Store.M.createObjectNode().put("success", false).put("message", "server error: " + e);
            send(ex, 500, "application/json; charset=utf-8", Store.M.writeValueAsBytes(err));
        } finally {
            ex.close();
        }
    }

    /** uploaded files, with single-range support for video players */
    private void serveFile(HttpExchange ex, String rel) throws IOException {
        Path f = files.resolve(rel).normalize();
        if (!f.startsWith(files) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] all = Files.readAllBytes(f);
        String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + f.getFileName() + "\"");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && all.length > 0) {
            String[] r = range.substring(6).split("-", -1);
            int start = r[0].isEmpty() ? Math.max(0, all.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
            int end = r[0].isEmpty() || r[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(r[1]));
            if (start <= end) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
                send(ex, 206, type, java.util.Arrays.copyOfRange(all, start, end + 1));
                return;
            }
        }
        send(ex, 200, type, all);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
