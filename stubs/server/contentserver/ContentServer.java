/*
 * Stand-in for the content servers that the app's *.example hosts name (app config, asset packs,
 * pages, ...), for runs and tests on this machine. It serves the files of a data folder
 * (stubs/server/data, see its README.md): HTTPS on 127.0.0.1:443 with the build's key store, and
 * plain HTTP on 127.0.0.1:80. The hosts reach it through the JVM's jdk.net.hosts.file, and its
 * certificate through javax.net.ssl.trustStore (both made by build/generate_sources.py).
 *
 * Run alone (as root, for the ports), from the repository root after a build:
 *   java stubs/server/contentserver/ContentServer.java [DATA [KEYSTORE [HTTPS_PORT [HTTP_PORT]]]]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * First asks each of RESPONDERS, which work their answers out of DATA/HOST (HOST from the Host
 * header) and the request. Else answers each GET or HEAD from the folder DATA/HOST:
 * <ul>
 * <li>a query with bundle_identifier (or preview_identifier) asks for an app config: the file
 *     ID-DEVICE_TYPE.json, else ID.json, in the folder that the path names;</li>
 * <li>a path ending in manifest.json that names no file but a folder gets the asset-pack manifest
 *     of that folder's files (file, bytes, sha256, encryption null);</li>
 * <li>any other path gets its file, a folder its index.html.</li>
 * </ul>
 * Every answer carries an ETag of its body; a matching If-None-Match gets 304. Anything else is 404.
 */
public class ContentServer {
    public static final String PASSWORD = "changeit";

    /** Works out the answer to some requests from the data (issue lists, downloads, ...). */
    public interface Responder {
        /** Answers the exchange and returns true, or returns false to leave it to the next. host: DATA/HOST. */
        boolean answer(HttpExchange exchange, Path host) throws IOException;
    }

    /** The computed answers, asked in turn before the files are. */
    private static final List<Responder> RESPONDERS = List.of(
            new IssueResponder(),
            new AnalyticsResponder(),
            new SignInResponder(),
            new NewsResponder(),
            new PushResponder(),
            new EntitlementsResponder(),
            new BookmarkResponder());

    private final Path data;
    private final File keyStore;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "content-server");
        thread.setDaemon(true);
        return thread;
    });

    public ContentServer(File data, File keyStore) {
        this.data = data.toPath().toAbsolutePath().normalize();
        this.keyStore = keyStore;
    }

    /**
     * Starts the server with the data folder and key store that the build names in the system
     * properties contentserver.data and contentserver.keystore, on ports 443 and 80.
     */
    public static ContentServer startDefault() throws Exception {
        ContentServer server = new ContentServer(new File(System.getProperty("contentserver.data", "stubs/server/data")),
                new File(System.getProperty("contentserver.keystore", "build/app/target/contentserver-keystore.p12")));
        return server.start(443, 80);
    }

    /** Listens on 127.0.0.1: HTTPS on httpsPort and HTTP on httpPort; a negative port is left out. */
    public ContentServer start(int httpsPort, int httpPort) throws Exception {
        if (httpsPort >= 0) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            servers.add(https);
        }
        if (httpPort >= 0) {
            servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0));
        }
        for (HttpServer server : servers) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
        return this;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
        servers.clear();
        executor.shutdownNow();
    }

    private SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && exchange.getRequestURI().getPath().endsWith("/new-token")) {
                // The ad server's analytics token: a new one for each request.
                send(exchange, 200, "application/json",
                        ("{\"token\":\"" + java.util.UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Path base = data.resolve(host.toLowerCase(Locale.ROOT)).normalize();
            if (base.getParent().equals(data)) {
                for (Responder responder : RESPONDERS) {
                    if (responder.answer(exchange, base)) {
                        return;
                    }
                }
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path target = base.resolve("." + exchange.getRequestURI().getPath()).normalize();
            Path file = target.startsWith(base) && base.getParent().equals(data)
                    ? file(target, query(exchange.getRequestURI().getRawQuery())) : null;
            byte[] body = file == null ? null
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : manifest(file.getParent());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String etag = "\"" + sha256(body).substring(0, 32) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (ifNoneMatch != null && Stream.of(ifNoneMatch.split(","))
                    .map(tag -> tag.trim().replaceFirst("^W/", ""))
                    .anyMatch(tag -> tag.equals(etag) || tag.equals("*"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file));
            boolean head = method.equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : body.length == 0 ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    /** Sends a whole answer with its content type. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The file that answers for a path of the data folder; a manifest.json that names no file but
     * is in a folder stands for that folder's manifest. Null when nothing answers.
     */
    private static Path file(Path target, Map<String, String> query) {
        String id = query.getOrDefault("bundle_identifier", query.get("preview_identifier"));
        if (id != null) {
            Path config = target.resolve(id + "-" + query.get("device_type") + ".json").normalize();
            if (!Files.isRegularFile(config)) {
                config = target.resolve(id + ".json").normalize();
            }
            return config.getParent().equals(target) && Files.isRegularFile(config) ? config : null;
        }
        if (Files.isRegularFile(target)) {
            return target;
        }
        if (target.endsWith("manifest.json") && Files.isDirectory(target.getParent())) {
            return target;
        }
        Path index = target.resolve("index.html");
        return Files.isRegularFile(index) ? index : null;
    }

    /** The asset-pack manifest of the files under folder, as the app's manifest parser reads it. */
    private static byte[] manifest(Path folder) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        if (files.isEmpty()) {
            return null;
        }
        StringBuilder json = new StringBuilder("{\"files\": [");
        for (Path file : files) {
            String name = folder.relativize(file).toString().replace(File.separatorChar, '/');
            json.append(json.charAt(json.length() - 1) == '[' ? "\n" : ",\n")
                    .append("  {\"file\": \"").append(name.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\", \"bytes\": ").append(Files.size(file))
                    .append(", \"sha256\": \"").append(sha256(Files.readAllBytes(file)))
                    .append("\", \"encryption\": null}");
        }
        return json.append("\n]}\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    public static Map<String, String> query(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Map.of("json", "application/json", "html", "text/html; charset=utf-8", "css", "text/css; charset=utf-8",
                "js", "application/javascript", "png", "image/png", "jpg", "image/jpeg")
                .getOrDefault(extension, "application/octet-stream");
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        File keyStore = new File(args.length > 1 ? args[1] : "build/app/target/contentserver-keystore.p12");
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        new ContentServer(data, keyStore).start(httpsPort, httpPort);
        System.out.println("Serving " + data + " on 127.0.0.1: https " + httpsPort + ", http " + httpPort);
        Thread.currentThread().join();
    }
}
