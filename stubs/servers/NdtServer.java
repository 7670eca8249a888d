/*
 * Runs a scripted NDT exchange. The locate handler points clients at FQDN, and start() opens three
 * websocket servers whose listeners pass opened sockets and received byte counts to the control
 * Session through the static queues and counter. Each Session reads the client's frames on its own
 * thread and drives the subtests in the order the client's mask asks for.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for M-Lab's NDT service. As an HttpHandler it is the mlab-ns locate service
 * (GET /ndt?format=json answers {"fqdn": FQDN}); start() opens the NDT server's websockets on
 * FQDN (mapped to loopback by the hosts file): the control socket on 3001 (subprotocol "ndt"),
 * the upload (C2S) test socket on 3002 and the download (S2C) test socket on 3003, each at
 * /ndt_protocol. The control socket speaks NDT's messages, [type][length, 2 bytes big-endian]
 * [JSON {"msg": ...}]: after the client's extended login (type 11) with its test mask it sends
 * SRV_QUEUE (1), the version and the test ids (2), runs each subtest (TEST_PREPARE 3 with the
 * port, TEST_START 4, TEST_MSG 5, TEST_FINALIZE 6), then MSG_RESULTS (8) and MSG_LOGOUT (9).
 * S2C streams binary frames for testMillis() and reports the rate it sent; C2S counts what it
 * receives for testMillis() and reports that rate. Bytes move at most at CdnServer.rate().
 */
public class NdtServer implements HttpHandler {
    public static final String FQDN = "ndt.mlab-stub.measurement-lab.org";
    public static final int CONTROL_PORT = 3001;
    public static final int C2S_PORT = 3002;
    public static final int S2C_PORT = 3003;

    private static final int S2C_FRAME = 8192;
    private static final BlockingQueue<WebSocket> s2cOpened = new LinkedBlockingQueue<>();
    private static final BlockingQueue<WebSocket> c2sOpened = new LinkedBlockingQueue<>();
    private static final AtomicLong c2sCount = new AtomicLong();
    private static List<MockWebServer> servers;

    /** How long a subtest moves data: the system property stubs.ndt.millis, 10000 (NDT's) if unset. */
    public static long testMillis() {
        return Long.getLong("stubs.ndt.millis", 10_000L);
    }

    /** The locate step. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Path and query are ignored, and only fqdn is returned; the real mlab-ns answer also
        // carries fields such as ip, city, country and site.
        byte[] body = ("{\"fqdn\": " + JSONObject.quote(FQDN) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        System.out.println("mlab-ns: located " + FQDN);
    }

    public static synchronized void start() throws IOException {
        if (servers != null) {
            return;
        }
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        servers = new ArrayList<>();
        servers.add(websocketServer(CONTROL_PORT, "ndt", new ListenerFactory() {
            public WebSocketListener create() {
                return new Session();
            }
        }));
        servers.add(websocketServer(S2C_PORT, "s2c", new ListenerFactory() {
            public WebSocketListener create() {
                return new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        s2cOpened.add(webSocket);
                    }
                };
            }
        }));
        servers.add(websocketServer(C2S_PORT, "c2s", new ListenerFactory() {
            public WebSocketListener create() {
                return new WebSocketListener() {
                    private final CdnServer.Pacer pacer = new CdnServer.Pacer();

                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        c2sOpened.add(webSocket);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        c2sCount.addAndGet(bytes.size());
                        pacer.moved(bytes.size());
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(1000, null);
                    }
                };
            }
        }));
    }

    private interface ListenerFactory {
        WebSocketListener create();
    }

    private static MockWebServer websocketServer(int port, final String protocol, final ListenerFactory factory)
            throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/ndt_protocol".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setHeader("Sec-WebSocket-Protocol", protocol)
                        .withWebSocketUpgrade(factory.create());
            }
        });
        server.start(InetAddress.getByName(FQDN), port);
        return server;
    }

    static byte[] message(int type, String msg) {
        byte[] json = ("{\"msg\": " + JSONObject.quote(msg) + "}").getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[json.length + 3];
        frame[0] = (byte) type;
        frame[1] = (byte) (json.length >> 8);
        frame[2] = (byte) json.length;
        System.arraycopy(json, 0, frame, 3, json.length);
        return frame;
    }

    /** One client's control connection; the sequence runs on its own thread. */
    static class Session extends WebSocketListener implements Runnable {
        private static final byte[] CLOSED = new byte[0];
        private final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        private WebSocket control;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            control = webSocket;
            new Thread(this, "ndt-session").start();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            inbox.add(bytes.toByteArray());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            inbox.add(CLOSED);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            inbox.add(CLOSED);
        }

        private void send(int type, String msg) {
            control.send(ByteString.of(message(type, msg)));
        }

        /** The next client message as {type, msg}, or null when the client has gone. */
        private Object[] receive() throws Exception {
            byte[] frame = inbox.poll(30, TimeUnit.SECONDS);
            if (frame == null || frame == CLOSED || frame.length < 3) {
                return null;
            }
            String json = new String(frame, 3, frame.length - 3, StandardCharsets.UTF_8);
            return new Object[]{(int) frame[0], new JSONObject(json).optString("msg")};
        }

        @Override
        public void run() {
            try {
                byte[] login = inbox.poll(30, TimeUnit.SECONDS);
                if (login == null || login.length < 3 || login[0] != 11) {
                    System.out.println("ndt: no extended login");
                    control.close(1002, "login expected");
                    return;
                }
                int mask = Integer.parseInt(new JSONObject(
                        new String(login, 3, login.length - 3, StandardCharsets.UTF_8)).getString("tests"));
                StringBuilder ids = new StringBuilder();
                StringBuilder results = new StringBuilder();
                // Only C2S (2) and S2C (4) are run; other test bits a real NDT server honours,
                // such as META (32), are left out of the id list.
                if ((mask & 2) != 0) {
                    ids.append("2 ");
                }
                if ((mask & 4) != 0) {
                    ids.append("4 ");
                }
                System.out.println("ndt: login, tests " + mask);
                // Always 0 here, so the client starts at once; a busy real NDT server can send
                // waiting values in SRV_QUEUE first.
                send(1, "0");
                // A fixed version string, whatever the client sent at login; a real server reports
                // its own version.
                send(2, "v3.7.0.2");
                send(2, ids.toString().trim());
                if ((mask & 2) != 0) {
                    results.append("c2sspd: ").append(c2s()).append('\n');
                }
                if ((mask & 4) != 0) {
                    Long kbps = s2c();
                    if (kbps == null) {
                        return;
                    }
                    results.append("s2cspd: ").append(kbps).append('\n');
                }
                send(8, results.toString().trim());
                send(9, "");
                receive();
            } catch (Exception e) {
                System.out.println("ndt: session failed: " + e);
                control.close(1011, "error");
            }
        }

        /** Upload subtest: counts what arrives on the C2S socket; returns kbit/s. */
        private long c2s() throws Exception {
            c2sOpened.clear();
            send(3, String.valueOf(C2S_PORT));
            WebSocket socket = c2sOpened.poll(10, TimeUnit.SECONDS);
            if (socket == null) {
                throw new IllegalStateException("no C2S connection");
            }
            c2sCount.set(0);
            long start = System.currentTimeMillis();
            send(4, "");
            Thread.sleep(testMillis());
            long received = c2sCount.get();
            long millis = System.currentTimeMillis() - start;
            socket.close(1000, null);
            long kbps = received * 8 / millis;
            System.out.println("ndt: C2S received " + received + " bytes in " + millis + " ms");
            send(5, String.valueOf(kbps));
            send(6, "");
            return kbps;
        }

        /** Download subtest: streams frames on the S2C socket; returns kbit/s, null if the client went. */
        private Long s2c() throws Exception {
            s2cOpened.clear();
            send(3, String.valueOf(S2C_PORT));
            WebSocket socket = s2cOpened.poll(10, TimeUnit.SECONDS);
            if (socket == null) {
                throw new IllegalStateException("no S2C connection");
            }
            send(4, "");
            byte[] payload = new byte[S2C_FRAME];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) (((i * 101) % 94) + 32);
            }
            ByteString frame = ByteString.of(payload);
            CdnServer.Pacer pacer = new CdnServer.Pacer();
            long start = System.currentTimeMillis();
            long end = start + testMillis();
            long queued = 0;
            while (System.currentTimeMillis() < end) {
                if (socket.queueSize() > 4 * S2C_FRAME) {
                    Thread.sleep(1);
                    continue;
                }
                if (!socket.send(frame)) {
                    break;
                }
                queued += S2C_FRAME;
                pacer.moved(S2C_FRAME);
            }
            long sent = queued - socket.queueSize();
            long millis = System.currentTimeMillis() - start;
            socket.close(1000, null);
            long kbps = sent * 8 / millis;
            System.out.println("ndt: S2C sent " + sent + " bytes in " + millis + " ms");
            send(5, String.valueOf(kbps));
            Object[] reply = receive();
            if (reply == null) {
                return null;
            }
            System.out.println("ndt: client measured " + reply[1] + " kbit/s");
            // Only two web100 variables are sent; a real NDT server sends a long list of them in
            // its TEST_MSG messages.
            send(5, "s2c.BytesSent: " + sent + "\ns2c.Duration: " + millis);
            send(6, "");
            return kbps;
        }
    }
}
