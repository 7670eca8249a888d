package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Stand-in for the speed test's CDN hosts (the latency endpoints google.com, www.facebook.com,
 * storage.googleapis.com, and the download/upload CDNs of the SDK's config). HEAD answers with
 * the headers only (a latency probe); GET sends a FILE_SIZE-byte file of random bytes; POST reads
 * the whole body and answers with the number of bytes it received. Bytes move at most at
 * rate() bytes a second on each connection, as over a real link: the system property
 * stubs.cdn.rate, 4000000 if unset (read on each use, so that copies of this class in other class
 * loaders agree).
 */
public class CdnServer implements HttpHandler {
    public static final int FILE_SIZE = 32 * 1024 * 1024;

    private static final byte[] BLOCK = new byte[16 * 1024];

    static {
        new Random().nextBytes(BLOCK);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String what = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        try {
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("GET")) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, FILE_SIZE);
                long sent = 0;
                try (OutputStream out = exchange.getResponseBody()) {
                    Pacer pacer = new Pacer();
                    while (sent < FILE_SIZE) {
                        int n = (int) Math.min(BLOCK.length, FILE_SIZE - sent);
                        out.write(BLOCK, 0, n);
                        sent += n;
                        pacer.moved(n);
                    }
                } catch (IOException e) {
                    // the client stopped reading: its download time is up
                }
                System.out.println("cdn GET " + what + ": sent " + sent + " bytes");
            } else if (method.equals("POST") || method.equals("PUT")) {
                long received = 0;
                byte[] buffer = new byte[16 * 1024];
                try (InputStream in = exchange.getRequestBody()) {
                    Pacer pacer = new Pacer();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        received += n;
                        pacer.moved(n);
                    }
                }
                byte[] answer = ("received " + received + "\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                System.out.println("cdn " + method + " " + what + ": received " + received + " bytes");
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    public static long rate() {
        return Long.getLong("stubs.cdn.rate", 4_000_000L);
    }

    /** Sleeps as needed so that the bytes moved so far do not run ahead of rate(). */
    static class Pacer {
        private final long rate = rate();
        private final long start = System.nanoTime();
        private long moved;

        void moved(long n) {
            moved += n;
            long due = start + moved * 1_000_000_000L / rate;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
