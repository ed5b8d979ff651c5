/*
 * Small working replacement for the app's server (it can't be had here), on 127.0.0.1 for the
 * tests and the start: the version check, the APK download and the liveness check.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class AppServer {
    private final HttpServer server;
    public final String url;

    /** Offers that version, with those notes, and serves the APK's bytes; the app's setting points here. */
    public AppServer(String version, String notes, byte[] apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/version", exchange -> send(exchange, "{\"version\":" + JSONObject.quote(version)
                + ",\"downUrl\":" + JSONObject.quote(url + "app.apk") + ",\"content\":" + JSONObject.quote(notes) + "}"));
        server.createContext("/app.apk", exchange -> send(exchange, apk));
        server.createContext("/liveness", exchange -> send(exchange, liveness(exchange)));
        server.start();
        System.setProperty("eway.server", url);
    }

    /** A JPEG scores 1.0 with an authCode made from the image (its SHA-256); anything else scores 0. */
    private static String liveness(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] image = Base64.getDecoder().decode(new JSONObject(body).getString("image"));
            if (ImageIO.read(new ByteArrayInputStream(image)) == null) {
                return "{\"score\":0}";
            }
            StringBuilder authCode = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) {
                authCode.append(String.format("%02x", b));
            }
            return "{\"score\":1.0,\"authCode\":\"" + authCode + "\",\"timestamp\":\"" + System.currentTimeMillis() + "\"}";
        } catch (Exception e) {
            return "{\"score\":0}";
        }
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
