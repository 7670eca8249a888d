package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

/**
 * Stand-in for the SDK's config server, https://config-api.example/config/back/. A GET with the
 * client id and secret the native stand-in hands out (NDC_CLIENT_ID, NDC_CLIENT_SECRET) is
 * answered with the config file it is given: the file named by the system property stubs.config,
 * else stubs/servers/config.json, read anew on every request, so editing it changes the next
 * answer. Wrong credentials get 401, another path 404, a missing file 503.
 */
public class ConfigServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String id = System.getenv("NDC_CLIENT_ID");
        String secret = System.getenv("NDC_CLIENT_SECRET");
        if (!exchange.getRequestURI().getPath().equals("/config/back/") || !"GET".equals(exchange.getRequestMethod())) {
            status = 404;
            body = "{\"error\":\"not found\"}".getBytes("UTF-8");
        } else if (id != null && !id.equals(exchange.getRequestHeaders().getFirst("X-CLIENT-ID"))
                || secret != null && !secret.equals(exchange.getRequestHeaders().getFirst("X-CLIENT-SECRET"))) {
            status = 401;
            body = "{\"error\":\"unknown client\"}".getBytes("UTF-8");
        } else {
            try {
                body = Files.readAllBytes(Paths.get(System.getProperty("stubs.config", "stubs/servers/config.json")));
                status = 200;
            } catch (NoSuchFileException e) {
                status = 503;
                body = "{\"error\":\"no config\"}".getBytes("UTF-8");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        System.out.println("config server: " + exchange.getRequestURI() + " -> " + status + " (" + body.length + " bytes)");
    }
}
