/*
 * Stand-in for the sign-in and entitlement services that the app config and the code name: the
 * authenticate request (Basic authorization), the issues-authorization request, the token refresh,
 * the forgot-password and register forms of loginview_configuration and the web login form. Its
 * users are the files appdata.example/accounts/USERNAME.json of the data folder (never served); each
 * has the entitlements its file gives. Tokens, and accounts registered at run time, live in memory.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths it answers, on any host (the users are DATA/appdata.example/accounts/USERNAME.json):
 * <ul>
 * <li>/dist/SERVER/authenticate/ with "Authorization: Basic ..." : 200 {maggio_bearer_token,
 *     product_access}, or 401 {"error": "E_INVALID_CREDENTIALS"}; no credentials: 401 without body;</li>
 * <li>/dist/SERVER/v4/issues_authorization.json: the authorization of the user that the
 *     Authorization header names (a token, or Basic credentials), or of nobody; an unknown token
 *     gets 401;</li>
 * <li>/auth/v1/refreshtoken (POST with a token, expired or not): {"refreshed_token"}; else 401;</li>
 * <li>/account/forgot_password (POST {"email"}) and /account/register (POST {fields}): {"success", "error"...};</li>
 * <li>/account/login (POST form username, password), the web login form: a redirect to the app's
 *     login URL with token and displayname, or the form again with an error;</li>
 * <li>/accounts/...: 404 (the users' files stay private).</li>
 * </ul>
 */
public class SignInResponder implements ContentServer.Responder {
    /** The app's login URL (R.string.m_login_url_scheme), where the web login form sends the user. */
    public static final String LOGIN_URL = "fi.keskisuomalainen.areader://login";
    /** The host whose data folder holds the users (accounts/) and the web login page (account/login/). */
    public static final String ACCOUNTS_HOST = "appdata.example";

    /** A token's user and when it expires. */
    private static final class Session {
        final String username;
        final long expiresAt;

        Session(String username, long expiresAt) {
            this.username = username;
            this.expiresAt = expiresAt;
        }
    }

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> REGISTERED = new ConcurrentHashMap<>();
    /** The product tags that the purchases of each maggio token (a device's store account) give. */
    private static final Map<String, List<String>> PURCHASES = new ConcurrentHashMap<>();
    /** The entitlements that each authorization blob handed out stands for. */
    private static final Map<String, JSONObject> BLOBS = new ConcurrentHashMap<>();

    static {
        // The issue stand-in asks which product tags a blob entitles to (its download info).
        IssueResponder.entitlement = SignInResponder::entitles;
    }
    /** "METHOD /path" of each request that this responder answered, in order; issues authorizations add " for USER". */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean answer(HttpExchange exchange, Path host) throws IOException {
        try {
            return respond(exchange, host);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            return true;
        }
    }

    private boolean respond(HttpExchange exchange, Path host) throws IOException, JSONException {
        Path accounts = host.resolveSibling(ACCOUNTS_HOST).resolve("accounts");
        if (!Files.isDirectory(accounts)) {
            return false;
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/accounts/")) {
            exchange.sendResponseHeaders(404, -1);
            return true;
        }
        String request = method + " " + path;
        if (path.matches("/dist/[^/]+/authenticate/?")) {
            RECEIVED.add(request);
            authenticate(exchange, accounts);
        } else if (path.matches("/dist/[^/]+/v4/issues_authorization\\.json")) {
            issuesAuthorization(exchange, accounts, request, path.split("/")[2]);
        } else if (path.equals("/auth/v1/refreshtoken") && method.equals("POST")) {
            RECEIVED.add(request);
            refreshToken(exchange, accounts);
        } else if (path.equals("/account/forgot_password") && method.equals("POST")) {
            RECEIVED.add(request);
            String email = new JSONObject(body(exchange)).optString("email");
            boolean known = findByEmail(accounts, email) != null;
            sendJson(exchange, 200, new JSONObject().put("success", known)
                    .put("error", known ? null : "No account has the e-mail address " + email + "."));
        } else if (path.equals("/account/register") && method.equals("POST")) {
            RECEIVED.add(request);
            register(exchange, accounts);
        } else if (path.equals("/account/login") && method.equals("POST")) {
            RECEIVED.add(request);
            webLogin(exchange, accounts);
        } else {
            return false;
        }
        return true;
    }

    /** The user that a live token names, or null. */
    public static String userOfToken(String token) {
        Session session = token == null ? null : SESSIONS.get(token);
        return session != null && session.expiresAt > System.currentTimeMillis() ? session.username : null;
    }

    private void authenticate(HttpExchange exchange, Path accounts) throws IOException, JSONException {
        String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        if (credentials == null) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        JSONObject account = account(accounts, credentials[0]);
        if (account == null || !account.optString("password").equals(credentials[1])) {
            sendJson(exchange, 401, new JSONObject().put("error", "E_INVALID_CREDENTIALS"));
            return;
        }
        sendJson(exchange, 200, new JSONObject().put("maggio_bearer_token", newToken(credentials[0], account))
                .put("product_access", account.optJSONArray("product_access") != null
                        ? account.getJSONArray("product_access") : new JSONArray()));
    }

    private void issuesAuthorization(HttpExchange exchange, Path accounts, String request, String server)
            throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String username = null;
        String newToken = null;
        boolean authenticated = false;
        if (authorization != null && !authorization.startsWith("Basic ")) {
            String token = authorization.substring(authorization.indexOf(' ') + 1);
            username = userOfToken(token);
            if (username == null) {
                RECEIVED.add(request + " for an unknown token");
                sendJson(exchange, 401, new JSONObject().put("error", "invalid_token"));
                return;
            }
            authenticated = true;
        } else if (authorization != null) {
            String[] credentials = basicCredentials(authorization);
            JSONObject account = credentials == null ? null : account(accounts, credentials[0]);
            if (account != null && account.optString("password").equals(credentials[1])) {
                username = credentials[0];
                authenticated = true;
                newToken = newToken(username, account);
            }
        }
        RECEIVED.add(request + " for " + (username == null ? "nobody" : username));
        JSONObject account = username == null ? null : account(accounts, username);
        JSONObject entitlements = new JSONObject(account != null && account.optJSONObject("entitlements") != null
                ? account.getJSONObject("entitlements").toString() : "{\"guids\": []}");
        // Store purchases: a receipt's verified products join those of the device's maggio token.
        String maggioToken = exchange.getRequestHeaders().getFirst("X-MAGGIO-TOKEN");
        String body = body(exchange);
        if (body.startsWith("googleplayreceipt=")) {
            List<String> tags = purchasedProductTags(accounts.getParent().getParent(), server, body.substring(body.indexOf('=') + 1));
            RECEIVED.add(request + " with a receipt for " + tags);
            if (!tags.isEmpty()) {
                maggioToken = PURCHASES.containsKey(String.valueOf(maggioToken)) ? maggioToken : UUID.randomUUID().toString();
                PURCHASES.computeIfAbsent(maggioToken, t -> Collections.synchronizedList(new ArrayList<>())).addAll(tags);
            }
        }
        for (String tag : maggioToken == null ? List.<String>of() : PURCHASES.getOrDefault(maggioToken, List.of())) {
            if (entitlements.optJSONArray("products") == null) {
                entitlements.put("products", new JSONArray());
            }
            entitlements.getJSONArray("products").put(new JSONObject().put("product_tag", tag));
        }
        JSONObject result = new JSONObject()
                .put("authenticated", authenticated)
                .put("login_credentials_authorized", authenticated)
                .put("authorization", new JSONObject()
                        .put("blob", newBlob(entitlements))
                        .put("expires", gmt(System.currentTimeMillis() + 24 * 3600_000L))
                        .put("entitlements", entitlements)
                        .put("user", account == null ? null
                                : new JSONObject().put("display_name", account.optString("display_name"))));
        if (newToken != null) {
            result.put("maggio_bearer_token", newToken);
        }
        if (maggioToken != null && PURCHASES.containsKey(maggioToken)) {
            result.put("token", maggioToken);
        }
        sendJson(exchange, 200, result);
    }

    private void refreshToken(HttpExchange exchange, Path accounts) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? null : authorization.substring(authorization.indexOf(' ') + 1);
        Session session = token == null ? null : SESSIONS.remove(token);
        JSONObject account = session == null ? null : account(accounts, session.username);
        if (account == null) {
            sendJson(exchange, 401, new JSONObject().put("error", "invalid_token"));
            return;
        }
        sendJson(exchange, 200, new JSONObject().put("refreshed_token", newToken(session.username, account)));
    }

    private void register(HttpExchange exchange, Path accounts) throws IOException, JSONException {
        JSONObject fields = new JSONObject(body(exchange));
        String username = fields.optString("username", fields.optString("email"));
        String password = fields.optString("password");
        JSONObject result = new JSONObject();
        if (username.isEmpty() || password.isEmpty()) {
            result.put("success", false).put("error", "A username or e-mail address and a password are needed.");
        } else if (account(accounts, username) != null || findByEmail(accounts, username) != null) {
            result.put("success", false).put("error", "The account " + username + " exists already.");
        } else {
            REGISTERED.put(username, new JSONObject().put("password", password).put("email", fields.optString("email"))
                    .put("display_name", username).put("entitlements", new JSONObject().put("guids", new JSONArray())));
            result.put("success", true).put("username", username).put("password", password);
        }
        sendJson(exchange, 200, result);
    }

    private void webLogin(HttpExchange exchange, Path accounts) throws IOException, JSONException {
        Map<String, String> form = ContentServer.query(body(exchange));
        String username = form.getOrDefault("username", "");
        JSONObject account = account(accounts, username);
        if (account == null || !account.optString("password").equals(form.get("password"))) {
            byte[] page = Files.readAllBytes(accounts.getParent().resolve("account/login/index.html"));
            String html = new String(page, StandardCharsets.UTF_8)
                    .replace("<!--error-->", "<p class=\"error\">Incorrect username or password.</p>");
            ContentServer.send(exchange, 401, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Location", LOGIN_URL + "?token=" + newToken(username, account)
                + "&displayname=" + URLEncoder.encode(account.optString("display_name"), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * The product tags that a Play receipt ({"subscriptions": [purchase, ...], "singles": [...]}) gives:
     * those of each purchased subscription product that the app config's paywall.iap_products sells.
     */
    private static List<String> purchasedProductTags(Path data, String server, String receipt) throws IOException {
        List<String> tags = new ArrayList<>();
        JSONObject products = iapProducts(data, server);
        try {
            JSONObject purchases = new JSONObject(receipt.startsWith("{") ? receipt
                    : java.net.URLDecoder.decode(receipt, StandardCharsets.UTF_8));
            for (java.util.Iterator<String> kinds = purchases.keys(); kinds.hasNext(); ) {
                JSONArray list = purchases.optJSONArray(kinds.next());
                for (int i = 0; list != null && i < list.length(); i++) {
                    String productId = list.getJSONObject(i).optString("productId");
                    JSONArray sold = products == null ? null : products.optJSONArray("subscription_products");
                    for (int j = 0; sold != null && j < sold.length(); j++) {
                        JSONObject product = sold.getJSONObject(j);
                        JSONArray productTags = product.optJSONArray("product_tags");
                        for (int k = 0; product.optString("identifier").equalsIgnoreCase(productId) && productTags != null
                                && k < productTags.length(); k++) {
                            tags.add(productTags.getString(k));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A broken receipt gives nothing.
        }
        return tags;
    }

    /**
     * The paywall.iap_products of the app config (DATA/appdata.example/dist/appconfig/*.json) whose
     * server_name is server, or null.
     */
    static JSONObject iapProducts(Path data, String server) throws IOException {
        try (var files = Files.list(data.resolve(ACCOUNTS_HOST).resolve("dist/appconfig"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                JSONObject config = new JSONObject(Files.readString(file));
                if (server.equals(config.optString("server_name")) && config.optJSONObject("paywall") != null) {
                    return config.getJSONObject("paywall").optJSONObject("iap_products");
                }
            }
        } catch (JSONException e) {
            // not a config
        }
        return null;
    }

    /**
     * For the issue list: ", \"iap_products\": {...}" when the app sells a subscription to the
     * product tag of an issue that isn't free, else "".
     */
    public static String issueIapProducts(Path data, String server, String productTag, boolean free) throws IOException {
        JSONObject products = free ? null : iapProducts(data, server);
        JSONArray sold = products == null ? null : products.optJSONArray("subscription_products");
        for (int i = 0; sold != null && i < sold.length(); i++) {
            JSONArray tags = sold.optJSONObject(i).optJSONArray("product_tags");
            if (tags != null && tags.toString().contains("\"" + productTag + "\"")) {
                return ", \"iap_products\": " + products;
            }
        }
        return "";
    }

    /** Whether a blob's entitlements cover all of a product (everything, or the product without ranges). */
    static boolean entitles(String blob, String productTag) {
        JSONObject entitlements = blob == null ? null : BLOBS.get(blob);
        if (entitlements == null) {
            return false;
        }
        JSONArray products = entitlements.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && productTag.equals(product.optString("product_tag")) && !product.has("ranges")) {
                return true;
            }
        }
        return entitlements.optBoolean("everything");
    }

    private static String newBlob(JSONObject entitlements) {
        String blob = UUID.randomUUID().toString();
        BLOBS.put(blob, entitlements);
        return blob;
    }

    private static String newToken(String username, JSONObject account) {
        String token = UUID.randomUUID().toString();
        SESSIONS.put(token, new Session(username,
                System.currentTimeMillis() + account.optLong("token_lifetime_seconds", 24 * 3600) * 1000));
        return token;
    }

    /** The account of a username: its file accounts/USERNAME.json, or one registered at run time. */
    private static JSONObject account(Path accounts, String username) throws IOException, JSONException {
        if (username == null || !username.matches("[\\w.@+-]+")) {
            return null;
        }
        Path file = accounts.resolve(username + ".json");
        return Files.isRegularFile(file) ? new JSONObject(Files.readString(file)) : REGISTERED.get(username);
    }

    private static String findByEmail(Path accounts, String email) throws IOException, JSONException {
        try (var files = Files.list(accounts)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (new JSONObject(Files.readString(file)).optString("email").equalsIgnoreCase(email)) {
                    return file.getFileName().toString().replaceFirst("\\.json$", "");
                }
            }
        }
        return REGISTERED.entrySet().stream().filter(e -> e.getValue().optString("email").equalsIgnoreCase(email))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** username and password of "Basic BASE64(username:password)" (standard or URL-safe), or null. */
    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String encoded = authorization.substring(6).trim().replace('-', '+').replace('_', '/');
            String[] parts = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8).split(":", 2);
            return parts.length == 2 ? parts : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String gmt(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static String body(HttpExchange exchange) throws IOException, JSONException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException, JSONException {
        ContentServer.send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
