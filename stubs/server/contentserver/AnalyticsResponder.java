/*
 * Stand-in for the analytics receivers: the ad server's analytics upload
 * (POST https://appdata.adserver.example/analytics-upload/v2/events, a gzipped JSON batch of events)
 * and the HTTP analytics URLs that the app config's analytics_configuration names (any request to
 * https://api.example/analytics/...). It answers 200 and keeps what it received in RECEIVED, in
 * the order of arrival, for a run or a test to look at.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class AnalyticsResponder implements ContentServer.Responder {

    /** One request received: its method, host, path with query, content type and (unzipped) body. */
    public static final class Received {
        public final String method;
        public final String host;
        public final String path;
        public final String contentType;
        public final String body;

        Received(String method, String host, String path, String contentType, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.contentType = contentType;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + body;
        }
    }

    public static final List<Received> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    public boolean answer(HttpExchange exchange, Path host) throws IOException {
        String name = host.getFileName().toString();
        String path = exchange.getRequestURI().getPath();
        boolean upload = name.equals("appdata.adserver.example") && path.equals("/analytics-upload/v2/events")
                && exchange.getRequestMethod().equals("POST");
        if (!upload && !(name.equals("api.example") && path.startsWith("/analytics/"))) {
            return false;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        RECEIVED.add(new Received(exchange.getRequestMethod(), name, query == null ? path : path + "?" + query,
                exchange.getRequestHeaders().getFirst("Content-Type"), body));
        ContentServer.send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
