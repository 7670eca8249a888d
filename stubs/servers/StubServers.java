package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the internet the app talks to: one HTTP server on 127.0.0.1:80 and one HTTPS
 * server on 127.0.0.1:443 (or the loopback address -Dstubs.address names), each handing a request to the handler registered for its Host header
 * in HTTP or HTTPS. The names reach loopback through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file); the HTTPS server's certificate is the key store the build makes with
 * keytool, which the JVM also trusts (-Djavax.net.ssl.trustStore, -Djavax.net.ssl.trustStorePassword).
 * The handlers read their settings (system properties, environment) on every request, so a copy of
 * this class in another class loader of the same JVM (another Robolectric sandbox) uses the servers
 * already started.
 */
public class StubServers {
    /**
     * Each host answers only over the scheme it is registered under, so a request over the other
     * scheme gets 404, though the real hosts take both HTTP and HTTPS.
     */
    public static final Map<String, HttpHandler> HTTP = new ConcurrentHashMap<>();
    public static final Map<String, HttpHandler> HTTPS = new ConcurrentHashMap<>();

    private static HttpServer http;
    private static HttpsServer https;

    public static synchronized void start() {
        if (http != null || System.getProperty("stubs.servers.running") != null) {
            return;
        }
        HTTPS.put("config-api.example", new ConfigServer());
        HTTPS.put("data-api-prod.example", new UploadServer());
        HttpHandler cdn = new CdnServer();
        for (String host : new String[]{"google.com", "storage.googleapis.com", "download-cdn.example",
                "speedtest-cdn.example", "upload-cdn.example", "files-a.example", "files-b.example",
                "files-c.example", "cdn-download-a.example", "cdn-download-b.example", "cdn-download-c.example",
                "cdn-download-d.example", "cdn-upload.example", "upload-bucket.example"}) {
            HTTP.put(host, cdn);
        }
        HTTPS.put("www.facebook.com", cdn);
        HTTPS.put("facebook.com", cdn);
        HTTPS.put("api.ipify.org", new PublicIpServer());
        HTTP.put("mlab-ns.appspot.com", new NdtServer());
        HTTPS.put("api.openweathermap.org", new WeatherServer());
        try {
            InetAddress loopback = InetAddress.getByName(System.getProperty("stubs.address", "127.0.0.1"));
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            http.createContext("/", new Dispatcher(HTTP, "http"));
            https.createContext("/", new Dispatcher(HTTPS, "https"));
            http.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
            https.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
            http.start();
            https.start();
            NdtServer.start();
            System.setProperty("stubs.servers.running", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stub servers could not start", e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Hands each request to the handler of its host, or answers 404 for an unknown host. */
    static class Dispatcher implements HttpHandler {
        private final Map<String, HttpHandler> handlers;
        private final String scheme;

        Dispatcher(Map<String, HttpHandler> handlers, String scheme) {
            this.handlers = handlers;
            this.scheme = scheme;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            HttpHandler handler = handlers.get(host);
            try {
                if (handler != null) {
                    handler.handle(exchange);
                } else {
                    System.out.println("stub " + scheme + ": no server for " + host);
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("stub " + scheme + "://" + host + ": " + e);
                throw e;
            } finally {
                exchange.close();
            }
        }
    }
}
