/*
 * Stand-in for the e-paper distribution service: the issue list, each issue's download info and
 * its encrypted archive and issue XML, all worked out of the issue folders of the data folder
 * (stubs/server/data/README.md, "Issues").
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Issues live in DATA/appdata.example/dist/SERVER/issues/GUID/: issue.json (name, product_tag,
 * product_name, published_at, is_available_free, key: the issue's own AES key in hex), issue.xml
 * (the issue XML) and the files that the XML names (pages/p1.jpg, ...). SERVER is the app config's
 * server_name; the app config (DATA/appdata.example/dist/appconfig/*.json with that server_name)
 * gives the app's key and iv.
 * <ul>
 * <li>GET https://appdata.example/dist/SERVER/v4/issues_metadata.json: the issue list, newest
 *     first, with an ETag of its body (If-None-Match answers 304).</li>
 * <li>POST https://appdata.provider.example/dist/SERVER/v4/download_info.json (form issue_guid,
 *     accepted_variants, jwt or blob), or GET .../v4/download_info/GUID.json (Bearer JWT): the
 *     download info; an issue that isn't free needs a credential that {@link #entitlement} accepts
 *     for its product tag, else 403.</li>
 * <li>GET https://appdata.example/dist/SERVER/issues/GUID/archive.tar: a tar of the issue's files
 *     (all but issue.json, issue.xml and archive-cut), AES/CBC (no padding) encrypted with the issue's key and
 *     the app's iv; Range requests get 206. An issue folder's archive-cut ("N S") cuts every archive
 *     connection after byte N of the archive, S seconds later.</li>
 * <li>GET .../issues/GUID/metadata.xml: issue.xml padded with spaces to whole blocks, encrypted so.</li>
 * </ul>
 * The download info carries the issue's key encrypted with the app's key under an iv of the issue's
 * own, as the app decrypts it.
 */
public class IssueResponder implements ContentServer.Responder {
    private static final Pattern LIST = Pattern.compile("/dist/([^/]+)/v4/issues_metadata\\.json");
    private static final Pattern INFO = Pattern.compile("/dist/([^/]+)/v4/download_info(?:\\.json|/([^/]+)\\.json)");
    private static final Pattern FILE = Pattern.compile("/dist/([^/]+)/issues/([^/]+)/(archive\\.tar|metadata\\.xml)");

    /**
     * Whether a credential (the request's JWT or authorization blob) entitles to a product tag.
     * The sign-in stand-in sets this from its users; without one, issues that aren't free stay locked.
     */
    public static volatile BiPredicate<String, String> entitlement = (credential, productTag) -> false;

    /** The requests answered here, in order, as "PATH STATUS" (for tests). */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    @Override
    public boolean answer(HttpExchange exchange, Path host) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path appdata = host.resolveSibling("appdata.example");
        Matcher list = LIST.matcher(path);
        Matcher info = INFO.matcher(path);
        Matcher file = FILE.matcher(path);
        if (host.endsWith("appdata.example") && list.matches()) {
            sendWithEtag(exchange, issueList(appdata, list.group(1)));
        } else if (host.endsWith("appdata.provider.example") && info.matches()) {
            downloadInfo(exchange, appdata, info.group(1), info.group(2));
        } else if (host.endsWith("appdata.example") && file.matches()) {
            Path issue = issues(appdata, file.group(1)).resolve(file.group(2)).normalize();
            if (!issue.getParent().equals(issues(appdata, file.group(1))) || !Files.isRegularFile(issue.resolve("issue.json"))) {
                ContentServer.send(exchange, 404, "text/plain", new byte[0]);
            } else if (file.group(3).equals("archive.tar")) {
                sendRange(exchange, encrypt(appdata, file.group(1), issue, tar(issue)), issue.resolve("archive-cut"));
            } else {
                byte[] xml = Files.readAllBytes(issue.resolve("issue.xml"));
                byte[] padded = Arrays.copyOf(xml, (xml.length + 15) / 16 * 16);
                Arrays.fill(padded, xml.length, padded.length, (byte) ' ');
                ContentServer.send(exchange, 200, "application/octet-stream", encrypt(appdata, file.group(1), issue, padded));
            }
        } else {
            return false;
        }
        requests.add(path + " " + exchange.getResponseCode());
        return true;
    }

    private static Path issues(Path appdata, String server) {
        return appdata.resolve("dist").resolve(server).resolve("issues");
    }

    /** The issue folders of a server, newest first. */
    private static List<Path> issueFolders(Path appdata, String server) throws IOException {
        Path folder = issues(appdata, server);
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> folders = Files.list(folder)) {
            return folders.filter(f -> Files.isRegularFile(f.resolve("issue.json")))
                    .sorted(Comparator.comparing((Path f) -> fields(f).get("published_at")).reversed())
                    .collect(Collectors.toList());
        }
    }

    /** The flat string, number and boolean fields of a folder's issue.json (or of a JSON file). */
    static Map<String, String> fields(Path folderOrFile) {
        Path file = Files.isDirectory(folderOrFile) ? folderOrFile.resolve("issue.json") : folderOrFile;
        Map<String, String> fields = new HashMap<>();
        try {
            Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(true|false|-?[0-9.]+))")
                    .matcher(Files.readString(file));
            while (m.find()) {
                fields.putIfAbsent(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    /** An attribute of the issue XML's root element (versions, display type). */
    private static String xmlAttribute(Path issue, String name) throws IOException {
        Matcher m = Pattern.compile("<issue\\s[^>]*\\b" + name + "=\"([^\"]*)\"").matcher(Files.readString(issue.resolve("issue.xml")));
        return m.find() ? m.group(1) : null;
    }

    private static byte[] issueList(Path appdata, String server) throws IOException {
        StringBuilder json = new StringBuilder("{\"issues\": [");
        for (Path issue : issueFolders(appdata, server)) {
            Map<String, String> f = fields(issue);
            String guid = issue.getFileName().toString();
            String cover;
            try (Stream<Path> pages = Files.list(issue.resolve("pages"))) {
                cover = pages.map(p -> issue.relativize(p).toString()).sorted().findFirst().orElse("");
            }
            java.awt.image.BufferedImage image = ImageIO.read(issue.resolve(cover).toFile());
            json.append(json.charAt(json.length() - 1) == '[' ? "\n" : ",\n")
                    .append("  {\"guid\": \"").append(guid)
                    .append("\", \"name\": \"").append(f.get("name"))
                    .append("\", \"product_tag\": \"").append(f.get("product_tag"))
                    .append("\", \"product_name\": \"").append(f.get("product_name"))
                    .append("\", \"published\": true, \"published_at\": \"").append(f.get("published_at"))
                    .append("\", \"is_available_free\": ").append(Boolean.parseBoolean(f.get("is_available_free")))
                    .append(SignInResponder.issueIapProducts(appdata.getParent(), server, f.get("product_tag"),
                            Boolean.parseBoolean(f.get("is_available_free"))))
                    .append(", \"description\": \"").append(f.getOrDefault("description", ""))
                    .append("\", \"master_cover\": {\"url\": \"https://appdata.example/dist/").append(server)
                    .append("/issues/").append(guid).append('/').append(cover)
                    .append("\", \"width\": ").append(image.getWidth()).append(", \"height\": ").append(image.getHeight())
                    .append("}, \"version_state\": {\"metadata_version\": ").append(xmlAttribute(issue, "metadata_version"))
                    .append(", \"package_version\": ").append(xmlAttribute(issue, "package_version")).append("}}");
        }
        return json.append("\n]}\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void downloadInfo(HttpExchange exchange, Path appdata, String server, String guidInPath) throws IOException {
        Map<String, String> form = guidInPath != null ? ContentServer.query(exchange.getRequestURI().getRawQuery())
                : ContentServer.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String guid = guidInPath != null ? guidInPath : form.get("issue_guid");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String credential = authorization != null ? authorization.replaceFirst("^Bearer ", "")
                : form.getOrDefault("jwt", form.get("blob"));
        Path issue = guid == null ? null : issues(appdata, server).resolve(guid).normalize();
        if (issue == null || !issue.getParent().equals(issues(appdata, server)) || !Files.isRegularFile(issue.resolve("issue.json"))) {
            ContentServer.send(exchange, 404, "application/json", "{\"error\": \"no such issue\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> f = fields(issue);
        if (!Boolean.parseBoolean(f.get("is_available_free"))
                && (credential == null || !entitlement.test(credential, f.get("product_tag")))) {
            ContentServer.send(exchange, 403, "application/json",
                    "{\"error\": \"no entitlement\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> app = appConfig(appdata, server);
        byte[] keyIv = Arrays.copyOf(sha256(("key-iv:" + guid).getBytes(StandardCharsets.UTF_8)), 16);
        byte[] wrappedKey = aes(hex(app.get("key")), keyIv, hex(f.get("key")));
        String base = "https://appdata.example/dist/" + server + "/issues/" + guid + "/";
        String json = "{\"archive_url\": \"" + base + "archive.tar\", \"metadata_url\": \"" + base + "metadata.xml\""
                + ", \"variant_name\": \"" + xmlAttribute(issue, "display_type") + "\""
                + ", \"metadata_version\": " + xmlAttribute(issue, "metadata_version")
                + ", \"package_version\": " + xmlAttribute(issue, "package_version")
                + ", \"iv\": \"" + hex(keyIv) + "\", \"key\": \"" + hex(wrappedKey) + "\"}";
        ContentServer.send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The fields of the app config whose server_name is server. */
    private static Map<String, String> appConfig(Path appdata, String server) throws IOException {
        try (Stream<Path> configs = Files.list(appdata.resolve("dist/appconfig"))) {
            return configs.map(IssueResponder::fields).filter(f -> server.equals(f.get("server_name")))
                    .findFirst().orElseThrow(() -> new IOException("no app config for " + server));
        }
    }

    private static byte[] encrypt(Path appdata, String server, Path issue, byte[] plain) throws IOException {
        return aes(hex(fields(issue).get("key")), hex(appConfig(appdata, server).get("iv")), plain);
    }

    private static byte[] aes(byte[] key, byte[] iv, byte[] plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A ustar archive of the issue's files, but issue.json and issue.xml. */
    private static byte[] tar(Path issue) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(issue)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Path file : files) {
            String name = issue.relativize(file).toString().replace('\\', '/');
            if (name.equals("issue.json") || name.equals("issue.xml") || name.equals("archive-cut")) {
                continue;
            }
            byte[] data = Files.readAllBytes(file);
            byte[] header = new byte[512];
            put(header, 0, name);
            put(header, 100, "0000644");
            put(header, 108, "0000000");
            put(header, 116, "0000000");
            put(header, 124, String.format("%011o", data.length));
            put(header, 136, String.format("%011o", 0));
            Arrays.fill(header, 148, 156, (byte) ' ');
            header[156] = '0';
            put(header, 257, "ustar");
            put(header, 263, "00");
            int sum = 0;
            for (byte b : header) {
                sum += b & 0xff;
            }
            put(header, 148, String.format("%06o", sum));
            header[155] = ' ';
            out.write(header);
            out.write(data);
            out.write(new byte[(512 - data.length % 512) % 512]);
        }
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    private static void put(byte[] header, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }

    private static void sendWithEtag(HttpExchange exchange, byte[] body) throws IOException {
        String etag = "\"" + ContentServer.sha256(body).substring(0, 32) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null && Stream.of(ifNoneMatch.split(",")).map(String::trim).anyMatch(etag::equals)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        ContentServer.send(exchange, 200, "application/json", body);
    }

    /**
     * Sends the whole body, or from a Range's start with 206. An issue's file archive-cut ("N S") breaks its
     * archive: every connection stops at byte N of the archive, is held S seconds and drops.
     */
    private static void sendRange(HttpExchange exchange, byte[] body, Path cut) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.find()) {
            start = Integer.parseInt(m.group(1));
            if (start >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-tar");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, body.length - start);
        String[] stop = Files.isRegularFile(cut) ? Files.readString(cut).trim().split("\\s+") : null;
        int end = stop == null ? body.length : Math.max(start, Math.min(body.length, Integer.parseInt(stop[0])));
        exchange.getResponseBody().write(body, start, end - start);
        if (stop != null) {
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(stop.length > 1 ? Long.parseLong(stop[1]) * 1000 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Closing short of the announced length drops the connection.
        }
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
