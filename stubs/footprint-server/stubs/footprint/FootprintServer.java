package stubs.footprint;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the footprint server, for runs and tests (not part of the app): serves
 * POST /location_updates on a free loopback port, keeps each upload it receives (a JSON object with
 * user_id, country and location_updates) and answers with the accuracy it wants, {"accuracy": N}.
 * Point the library at it with the system property footprint.server = url().
 */
public class FootprintServer implements Closeable {

    public final List<JsonObject> uploads = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final float accuracy;

    public FootprintServer(float accuracy) throws IOException {
        this.accuracy = accuracy;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/location_updates", this::receive);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void receive(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer = new JsonObject();
        try {
            JsonObject upload = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"POST".equals(exchange.getRequestMethod()) || !upload.has("user_id")
                    || !upload.has("location_updates")) {
                status = 400;
            } else {
                uploads.add(upload);
                answer.addProperty("accuracy", accuracy);
            }
        } catch (JsonParseException | IllegalStateException e) {
            status = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
