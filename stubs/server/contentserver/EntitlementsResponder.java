/*
 * Stand-in for the entitlements worker that the app config's entitlements_worker_url names: it tells
 * the app what the signed-in user of a bearer token may read, from that user's file in the data folder.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET https://appdata.example/entitlements/v1 with "Authorization: Bearer TOKEN", a token that the
 * sign-in stand-in handed out: 200 {"entitlements": [{"TAG": true}, ...] (or [{"all_access": true}]
 * for "everything"), "jwt": TOKEN} from the "entitlements" of DATA/appdata.example/accounts/USER.json;
 * an unknown or missing token gets 401.
 */
public class EntitlementsResponder implements ContentServer.Responder {
    /** "GET /entitlements/v1 for USER" (or "for an unknown token") of each request, in order. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean answer(HttpExchange exchange, Path host) throws IOException {
        if (!host.getFileName().toString().equals("appdata.example") || !exchange.getRequestURI().getPath().equals("/entitlements/v1")) {
            return false;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null || !authorization.startsWith("Bearer ") ? null : authorization.substring(7);
        String user = SignInResponder.userOfToken(token);
        RECEIVED.add("GET /entitlements/v1 for " + (user == null ? "an unknown token" : user));
        Path file = host.resolve("accounts").resolve(user + ".json");
        if (user == null || !Files.isRegularFile(file)) {
            ContentServer.send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        try {
            JSONObject entitlements = new JSONObject(Files.readString(file)).optJSONObject("entitlements");
            JSONArray answer = new JSONArray();
            if (entitlements != null && entitlements.optBoolean("everything")) {
                answer.put(new JSONObject().put("all_access", true));
            }
            JSONArray products = entitlements == null ? null : entitlements.optJSONArray("products");
            for (int i = 0; products != null && i < products.length(); i++) {
                answer.put(new JSONObject().put(products.getJSONObject(i).getString("product_tag"), true));
            }
            byte[] body = new JSONObject().put("entitlements", answer).put("jwt", token).toString().getBytes(StandardCharsets.UTF_8);
            ContentServer.send(exchange, 200, "application/json", body);
        } catch (JSONException e) {
            ContentServer.send(exchange, 500, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }
}
