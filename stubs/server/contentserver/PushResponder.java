/*
 * Stand-in for the push registration and acknowledgement service that the app config's
 * push_notifications_configuration names (Firebase's own servers can't be reached here). It keeps
 * what it received in memory, for runs and tests to look at.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * POST https://appdata.example/push/registrations and .../push/acknowledgements with a JSON body
 * whose app_id is the push_app_id of an app config in DATA/appdata.example/dist/appconfig: 200 and
 * the body is recorded; a registration (topics) replaces the token's topics, an empty topics list
 * drops the token. Any other app_id, or a body that isn't such JSON, gets 400.
 */
public class PushResponder implements ContentServer.Responder {
    private static final Pattern APP_ID = Pattern.compile("\"app_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PUSH_APP_ID = Pattern.compile("\"push_app_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TOKEN = Pattern.compile("\"firebase_registration_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern TOPICS = Pattern.compile("\"topics\"\\s*:\\s*\\[([^\\]]*)\\]");

    /** Every accepted request body, per path (/push/registrations, /push/acknowledgements), in order. */
    public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
    /** The topics each registered token has now. */
    public static final Map<String, List<String>> TOPICS_BY_TOKEN = new ConcurrentHashMap<>();

    @Override
    public boolean answer(HttpExchange exchange, Path host) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!host.getFileName().toString().equals("appdata.example") || !exchange.getRequestMethod().equals("POST")
                || !(path.equals("/push/registrations") || path.equals("/push/acknowledgements"))) {
            return false;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher appId = APP_ID.matcher(body);
        Matcher token = TOKEN.matcher(body);
        if (!appId.find() || !token.find() || !pushAppIds(host).contains(appId.group(1))) {
            ContentServer.send(exchange, 400, "application/json", "{\"error\":\"unknown app\"}".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        Matcher topics = TOPICS.matcher(body);
        if (path.equals("/push/registrations") && topics.find()) {
            List<String> list = Stream.of(topics.group(1).split(",")).map(t -> t.trim().replace("\"", ""))
                    .filter(t -> !t.isEmpty()).toList();
            if (list.isEmpty()) {
                TOPICS_BY_TOKEN.remove(token.group(1));
            } else {
                TOPICS_BY_TOKEN.put(token.group(1), list);
            }
        }
        RECEIVED.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(body);
        ContentServer.send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** The push_app_id of each app config of the data folder. */
    private static List<String> pushAppIds(Path host) throws IOException {
        Path configs = host.resolve("dist/appconfig");
        if (!Files.isDirectory(configs)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(configs)) {
            return files.filter(f -> f.toString().endsWith(".json")).flatMap(f -> {
                try {
                    Matcher id = PUSH_APP_ID.matcher(Files.readString(f));
                    return id.find() ? Stream.of(id.group(1)) : Stream.empty();
                } catch (IOException e) {
                    return Stream.empty();
                }
            }).toList();
        }
    }
}
