/*
 * Stand-in for the news service of the app's feeds (part of the stand-in content server): feeds
 * made of the article files in the data folder, single articles by id, and a search over them.
 */
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Answers from HOST/news/feeds, where each folder is a feed and each .json file in it one article,
 * in the order of the file names. (The app reads a feed's top-level values as lists: a feed holds
 * only its "articles".)
 * <ul>
 * <li>GET /news/feeds/FEED.json: the feed, {"articles": [...]}, with an ETag;</li>
 * <li>GET /news/articles/ID: the article of any feed whose "id" is ID, else 404;</li>
 * <li>GET /news/search?q=WORDS: a feed of the articles whose title, kicker, summary and text
 *     (the HTML document without its tags) hold every word, ignoring case; none for no words.</li>
 * </ul>
 */
public class NewsResponder implements ContentServer.Responder {
    private static final Pattern FEED = Pattern.compile("/news/feeds/([^/]+)\\.json");
    private static final Pattern ARTICLE = Pattern.compile("/news/articles/([^/]+)");

    /** The paths and queries of the requests answered here, in order, marked " If-None-Match" where they sent an ETag (for tests to check). */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean answer(HttpExchange exchange, Path host) throws IOException {
        String method = exchange.getRequestMethod();
        Path feeds = host.resolve("news/feeds");
        String path = exchange.getRequestURI().getPath();
        if (!(method.equals("GET") || method.equals("HEAD")) || !Files.isDirectory(feeds)) {
            return false;
        }
        Matcher feed = FEED.matcher(path);
        Matcher article = ARTICLE.matcher(path);
        JsonElement answer;
        if (feed.matches() && !feed.group(1).contains("..") && Files.isDirectory(feeds.resolve(feed.group(1)))) {
            Path folder = feeds.resolve(feed.group(1));
            JsonObject body = new JsonObject();
            JsonArray articles = new JsonArray();
            articles(folder).forEach(articles::add);
            body.add("articles", articles);
            answer = body;
        } else if (article.matches()) {
            String id = article.group(1);
            answer = articles(feeds).stream()
                    .filter(a -> a.has("id") && a.get("id").getAsString().equals(id)).findFirst().orElse(null);
        } else if (path.equals("/news/search")) {
            String[] words = ContentServer.query(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "")
                    .toLowerCase(Locale.ROOT).trim().split("\\s+");
            JsonArray found = new JsonArray();
            if (!words[0].isEmpty()) {
                articles(feeds).stream().filter(a -> Stream.of(words).allMatch(text(a)::contains)).forEach(found::add);
            }
            JsonObject body = new JsonObject();
            body.add("articles", found);
            answer = body;
        } else {
            return false;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String etagSent = exchange.getRequestHeaders().getFirst("If-None-Match");
        RECEIVED.add((query == null ? path : path + "?" + query) + (etagSent == null ? "" : " If-None-Match"));
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            return true;
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + ContentServer.sha256(body).substring(0, 32) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(etagSent)) {
            exchange.sendResponseHeaders(304, -1);
            return true;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : body.length);
        if (!method.equals("HEAD")) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return true;
    }

    /** The articles under folder (all feeds for the feeds folder): the files in the order of their paths. */
    private static List<JsonObject> articles(Path folder) throws IOException {
        List<JsonObject> articles = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(file -> file.toString().endsWith(".json"))
                    .sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            articles.add(read(file).getAsJsonObject());
        }
        return articles;
    }

    /** The words a search looks at: title, kicker, summary and the HTML document's text. */
    private static String text(JsonObject article) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"title", "kicker", "summary", "content_html_document"}) {
            if (article.has(key)) {
                text.append(' ').append(article.get(key).getAsString().replaceAll("<[^>]*>", " "));
            }
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
    }
}
