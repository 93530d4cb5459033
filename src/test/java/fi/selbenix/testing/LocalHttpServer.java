/*
 * Gives a test a real HTTP endpoint on the loopback address. The constructor binds and starts the
 * server at once, and on() then hangs a handler on a path, which the JDK server matches by prefix.
 * Each handler is wrapped so the exchange is logged in requests before the handler answers.
 * respond() sends a status and UTF-8 body and closes the exchange, which is how a handler ends its
 * answer; url() builds addresses on the port the system chose.
 */
package fi.selbenix.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for tests: each path answers through a handler, and every request is kept.
 */
public class LocalHttpServer implements AutoCloseable {
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /**
     * A copy-on-write list, because handlers add to it on the server's thread while the test reads
     * it.
     */
    public final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public LocalHttpServer on(String path, Handler handler) {
        server.createContext(path, exchange -> {
            requests.add(exchange);
            handler.handle(exchange);
        });
        return this;
    }

    public URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked one, so
        // an empty body is sent as -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
