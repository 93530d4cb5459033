/*
 * Stand-in for the page bookmark service that the app config's maggio_bookmarks.url names. It keeps
 * each signed-in user's bookmarks in memory; the user is the one whose token the sign-in stand-in
 * (SignInResponder) issued.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * https://appdata.example/bookmarks/v1 with "Authorization: MaggioBearer TOKEN" (a live token of
 * SignInResponder; an unknown or expired one gets 403, none 401):
 * <ul>
 * <li>GET: 200 {"bookmarks": [{description, issue_uuid, page_number, thumbnail_url}]}, newest
 *     first, with an ETag (If-None-Match answers 304); thumbnail_url is the page's image in the
 *     issue folder DATA/appdata.example/dist/SERVER/issues/GUID/ (the Nth page of its issue.xml);</li>
 * <li>POST {description, issue_uuid, page_number}: 201; a page bookmarked already gets the new
 *     description;</li>
 * <li>DELETE {"deletions": [{issue_uuid, page_number}, ...]}: 200, those pages' bookmarks gone.</li>
 * </ul>
 * A body that isn't such JSON gets 400.
 */
public class BookmarkResponder implements ContentServer.Responder {
    private static final Pattern PAGE = Pattern.compile("<page>.*?<ppreview>file://([^<]+)</ppreview>", Pattern.DOTALL);

    /** Each user's bookmarks, newest first. */
    public static final Map<String, List<JSONObject>> BOOKMARKS = new ConcurrentHashMap<>();
    /** "METHOD for USER STATUS" of each request answered, in order. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean answer(HttpExchange exchange, Path host) throws IOException {
        if (!host.endsWith("appdata.example") || !exchange.getRequestURI().getPath().matches("/bookmarks/v1/?")) {
            return false;
        }
        String method = exchange.getRequestMethod();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null
                : SignInResponder.userOfToken(authorization.substring(authorization.indexOf(' ') + 1));
        int status = authorization == null ? 401 : user == null ? 403 : 200;
        try {
            if (user != null) {
                List<JSONObject> bookmarks = BOOKMARKS.computeIfAbsent(user, u -> Collections.synchronizedList(new ArrayList<>()));
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (method.equals("GET")) {
                    status = list(exchange, bookmarks);
                } else if (method.equals("POST")) {
                    JSONObject added = new JSONObject(body);
                    JSONObject bookmark = new JSONObject().put("description", added.getString("description"))
                            .put("issue_uuid", added.getString("issue_uuid")).put("page_number", added.getInt("page_number"))
                            .put("thumbnail_url", thumbnail(host, added.getString("issue_uuid"), added.getInt("page_number")));
                    remove(bookmarks, bookmark);
                    bookmarks.add(0, bookmark);
                    status = 201;
                } else if (method.equals("DELETE")) {
                    JSONArray deletions = new JSONObject(body).getJSONArray("deletions");
                    for (int i = 0; i < deletions.length(); i++) {
                        remove(bookmarks, deletions.getJSONObject(i));
                    }
                } else {
                    status = 405;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        RECEIVED.add(method + " for " + user + " " + status);
        if (status != 200 || !method.equals("GET")) {
            exchange.sendResponseHeaders(status, -1);
        }
        return true;
    }

    private static int list(HttpExchange exchange, List<JSONObject> bookmarks) throws IOException {
        byte[] body;
        synchronized (bookmarks) {
            body = new JSONObject(Map.of("bookmarks", new JSONArray(bookmarks))).toString().getBytes(StandardCharsets.UTF_8);
        }
        String etag = "\"" + ContentServer.sha256(body).substring(0, 32) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            return 304;
        }
        ContentServer.send(exchange, 200, "application/json", body);
        return 200;
    }

    /** Removes the bookmarks of the page that the object names (issue_uuid, page_number). */
    private static void remove(List<JSONObject> bookmarks, JSONObject page) throws JSONException {
        String issue = page.getString("issue_uuid");
        int number = page.getInt("page_number");
        bookmarks.removeIf(b -> issue.equals(b.optString("issue_uuid")) && number == b.optInt("page_number"));
    }

    /** The URL of the image of an issue's page (counted from 1), or null when the data has no such page. */
    private static Object thumbnail(Path host, String issue, int number) throws IOException {
        if (!issue.matches("[\\w-]+")) {
            return JSONObject.NULL;
        }
        try (Stream<Path> servers = Files.list(host.resolve("dist"))) {
            for (Path server : (Iterable<Path>) servers::iterator) {
                Path xml = server.resolve("issues").resolve(issue).resolve("issue.xml");
                Matcher page = PAGE.matcher(Files.isRegularFile(xml) ? Files.readString(xml) : "");
                for (int i = 1; page.find(); i++) {
                    if (i == number) {
                        return "https://appdata.example/" + host.relativize(xml.resolveSibling(page.group(1)))
                                .toString().replace('\\', '/');
                    }
                }
            }
        }
        return JSONObject.NULL;
    }
}
