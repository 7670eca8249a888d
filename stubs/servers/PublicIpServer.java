package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for api.ipify.org: answers GET /?format=txt with the address the request came from,
 * as plain text.
 */
public class PublicIpServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = address.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        // Plain text even for format=json, which ipify answers as JSON.
        exchange.getResponseBody().write(body);
        exchange.close();
        System.out.println("ipify: answered " + address);
    }
}
