// Stand-in for the conference servers (master + data servers and the outside services the app calls); see the class comment.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the conference's outside servers on 127.0.0.1 (the app's master_servers and
 * delta3_servers point here): the signed congress catalogue, the congress databases and their
 * images, the app's market version, stats uploads, stand votes, ratings, surveys, B2Match and the
 * news API (see Services). Every answer is computed from the request and stubs/data.
 */
public final class StubServer {

    /** Port of the app's R.array.master_servers / delta3_servers ("http://127.0.0.1:8777"). */
    public static final int DEFAULT_PORT = 8777;

    static final String CATALOG = "/availableCon2/resources/entities.tcongresses/";

    /** One request that carried data to the server (stats uploads). */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String contentType;
        public final String body;

        Received(String method, String path, String query, String contentType, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + body;
        }
    }

    final Path data;
    final Catalog catalog;
    final Services services;
    private final HttpServer server;
    private final String base;
    final List<Received> stats = Collections.synchronizedList(new ArrayList<>());
    /** How the catalogue answers: "ok", "empty" (signed, no congresses) or "tampered" (content changed after signing). */
    private volatile String catalogAnswer = "ok";
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    /** Congresses whose database download breaks off (breakDownload). */
    private final java.util.Set<String> broken = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private StubServer(HttpServer server, Path data, String base) throws IOException {
        this.server = server;
        this.data = data;
        this.catalog = new Catalog(data);
        this.base = base;
        this.services = new Services(this);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stub on 127.0.0.1:port (0 = any free port), data from stubs/data. */
    public static StubServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        return new StubServer(s, dataDir(), "http://127.0.0.1:" + s.getAddress().getPort());
    }

    /**
     * Starts the same stub as an HTTPS server on 127.0.0.1:port, for the fixed https hosts of the
     * app (news API, ratings, surveys) that a hosts file maps here; ssl holds the stub's
     * certificate. httpBase is the plain stub whose URLs (images) the answers carry.
     */
    public static StubServer startHttps(int port, SSLContext ssl, String httpBase) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new StubServer(s, dataDir(), httpBase);
    }

    /** Starts the stub on DEFAULT_PORT. */
    public static StubServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;" (the base written into answers). */
    public String getBaseUrl() {
        return base;
    }

    /** Stats uploads received so far, oldest first. */
    public List<Received> getStats() {
        return new ArrayList<>(stats);
    }

    /** Stand votes accepted so far (decoded "serial,congress;exhibition;stand[;b2match]"). */
    public List<String> getVotes() {
        return new ArrayList<>(services.votes);
    }

    /** Ratings received so far (the RateModel JSON of each). */
    public List<String> getRatings() {
        return new ArrayList<>(services.ratingLog);
    }

    /** "METHOD path?query -> status" of every request answered, oldest first. */
    public List<String> getRequests() {
        return new ArrayList<>(log);
    }

    /** Sets how the catalogue answers from now on: "ok", "empty" or "tampered" (see catalogAnswer). */
    public void setCatalogAnswer(String answer) {
        catalogAnswer = answer;
    }

    /** Publishes a newer database version of a congress; returns the new version. */
    public String bumpVersion(String congressName) {
        return catalog.bumpVersion(congressName);
    }

    /** From now on the congress's database download breaks off halfway (a broken download). */
    public void breakDownload(String congressName) {
        broken.add(congressName);
    }

    /** The current database version of a congress (as /sqlites/&lt;name&gt;/version tells). */
    public String getVersion(String congressName) {
        return catalog.version(congressName);
    }

    /** The keyword of a sample private congress (kept in the stub's data only). */
    public String getKeyword(String congressName) {
        Catalog.Def d = catalog.byName(congressName);
        return d == null ? null : d.keyword;
    }

    /** Builds a congress's database into target, as the data server would send it (for checks). */
    public void buildDatabase(String congressName, Path target) throws Exception {
        CongressDb.build(data, catalog.byName(congressName), base, target);
    }

    /** Runs the stub alone: {@code java stub.StubServer [port]} (default 8777) until the process ends. */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stub server at " + s.getBaseUrl() + ", data " + s.data);
        Thread.currentThread().join();
    }

    /** stubs/data, found from the working directory upwards, or the system property stub.data. */
    static Path dataDir() {
        String prop = System.getProperty("stub.data");
        if (prop != null) {
            return Paths.get(prop);
        }
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve("stubs/data"))) {
                return p.resolve("stubs/data");
            }
        }
        throw new IllegalStateException("stubs/data not found");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        int status = 500;
        try {
            status = route(ex, path, query);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            log.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + " -> " + status);
            ex.close();
        }
    }

    private int route(HttpExchange ex, String path, String query) throws Exception {
        String[] seg = path.split("/");
        if (path.startsWith(CATALOG)) {
            return catalog(ex, decode(path.substring(CATALOG.length())));
        }
        if (path.equals("/availableCon2/resources/version")) {
            String v = new String(Files.readAllBytes(data.resolve("app_version.txt")), StandardCharsets.UTF_8).trim();
            return send(ex, 200, "text/plain", v);
        }
        if (path.startsWith("/availableCon2/resources/stats")) {
            stats.add(new Received(ex.getRequestMethod(), path, query,
                    ex.getRequestHeaders().getFirst("Content-Type"), body(ex)));
            return send(ex, 200, "text/plain", "ok");
        }
        if (seg.length == 4 && seg[1].equals("sqlites")) {
            Catalog.Def d = catalog.byName(decode(seg[2]));
            String version = d == null ? null : catalog.version(d.name);
            if (version != null && seg[3].equals("version")) {
                return send(ex, 200, "text/plain", version);
            }
            if (version != null && seg[3].equals(version + ".compress")) {
                byte[] zip = CongressDb.compressed(CongressDb.cached(data, d, version, base), d.name);
                return send(ex, 200, "application/octet-stream",
                        broken.contains(d.name) ? java.util.Arrays.copyOf(zip, zip.length / 2) : zip);
            }
            return send(ex, 404, "text/plain", "no such database");
        }
        if (seg.length == 4 && seg[1].equals("plans") && seg[3].matches("\\d+\\.png") && catalog.byName(seg[2]) != null) {
            Catalog.Def d = catalog.byName(seg[2]);
            return send(ex, 200, "image/png", CongressDb.plan(CongressDb.cached(data, d, catalog.version(d.name), base),
                    Integer.parseInt(seg[3].substring(0, seg[3].length() - 4))));
        }
        if (seg.length == 4 && seg[1].equals("images") && seg[3].endsWith(".png")) {
            String[] size = seg[2].split("x");
            String label = param(query, "t");
            return send(ex, 200, "image/png", CongressDb.png(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    seg[3].substring(0, seg[3].length() - 4), label));
        }
        return services.handle(ex, path, query);
    }

    private int catalog(HttpExchange ex, String rest) throws IOException {
        String[] seg = rest.split("/");
        List<Catalog.Def> list;
        if (seg.length == 2 && seg[0].equals("ids")) {
            list = new ArrayList<>();
            for (String id : seg[1].split(",")) {
                Catalog.Def d = id.trim().matches("\\d+") ? catalog.byId(Integer.parseInt(id.trim())) : null;
                if (d != null) {
                    list.add(d);
                }
            }
        } else if (seg.length == 2 && seg[0].equals("keyword")) {
            list = new ArrayList<>();
            for (Catalog.Def d : catalog.defs) {
                if (d.keyword != null && d.keyword.equals(seg[1])) {
                    list.add(d);
                }
            }
        } else if (seg.length == 3 && seg[1].matches("\\d+") && seg[2].matches("\\d+")
                && catalog.filter(seg[0]) != null) {
            List<Catalog.Def> all = catalog.filter(seg[0]);
            int count = Integer.parseInt(seg[2]);
            int from = Math.min(all.size(), Integer.parseInt(seg[1]) * count);
            list = all.subList(from, Math.min(all.size(), from + count));
        } else {
            return send(ex, 404, "text/plain", "unknown catalogue path");
        }
        if (catalogAnswer.equals("empty")) {
            list = new ArrayList<>();
        }
        String json = catalog.toJson(list, base);
        String signed = catalog.sign(json);
        if (catalogAnswer.equals("tampered")) {
            signed = signed.substring(0, signed.indexOf(';') + 1) + json.replace("\"place\":\"", "\"place\":\"Elsewhere, ");
        }
        return send(ex, 200, "text/plain; charset=utf-8", signed);
    }

    String base() {
        return base;
    }

    static String decode(String s) {
        // '+' stays '+' (paths and the vote code are not form-encoded)
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A query parameter, decoded; null when absent. */
    static String param(String query, String name) {
        return params(query).get(name);
    }

    static Map<String, String> params(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    out.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int send(HttpExchange ex, int status, String type, String body) throws IOException {
        return send(ex, status, type.contains("charset") || !type.startsWith("text") && !type.contains("json")
                ? type : type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
