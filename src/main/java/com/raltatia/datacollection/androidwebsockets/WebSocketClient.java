package com.raltatia.datacollection.androidwebsockets;

import android.util.Pair;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A WebSocket client with a callback listener. The protocol work (handshake, framing, masking,
 * ping/pong and close) is handed on to OkHttp's WebSocket; the listener is called on OkHttp's
 * reader thread. Compression is not negotiated.
 */
public class WebSocketClient {

    /**
     * All clients share one OkHttpClient, and with it its connection pool and threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private final URI uri;
    private final Listener listener;
    private final List<Pair<String, String>> extraHeaders;
    /**
     * This counts only payload bytes that OkHttp accepted. Together with queueSize it gives the
     * bytes already written.
     */
    private final AtomicLong bytesEnqueued = new AtomicLong();
    /**
     * volatile because it is set on the caller's thread and on OkHttp's reader thread, and read
     * from any thread.
     */
    private volatile WebSocket webSocket;

    public WebSocketClient(URI uri, Listener listener, List<Pair<String, String>> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    /**
     * Starts the handshake and returns at once; onConnect or onError follows.
     */
    public void connect() {
        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (extraHeaders != null) {
            for (Pair<String, String> header : extraHeaders) {
                // OkHttp sets Upgrade, Connection, Sec-WebSocket-Key and -Version itself, and it
                // cannot do permessage-deflate, so that offer is left out.
                if (!"Sec-WebSocket-Extensions".equalsIgnoreCase(header.first)) {
                    builder.header(header.first, header.second);
                }
            }
        }
        // This assignment may land after onOpen has already set the same socket.
        webSocket = httpClient.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // onOpen may come before newWebSocket has returned, and onConnect may already send.
                WebSocketClient.this.webSocket = webSocket;
                listener.onConnect();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                listener.onMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close with its own code completes the close handshake, so
                // onClosed and onDisconnect follow.
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Errors and other non-Exception throwables are wrapped to fit the listener's
                // signature.
                listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    /**
     * Closes the connection normally (code 1000); onDisconnect follows once the server answers.
     */
    public void disconnect() {
        WebSocket socket = webSocket;
        if (socket != null) {
            // Does nothing before connect().
            socket.close(1000, null);
        }
    }

    /**
     * Queues one binary frame. Does nothing before connect().
     */
    public synchronized void send(byte[] data) {
        // send and getBytesSent are synchronized. Otherwise a frame could be in queueSize before
        // it is counted, and the sent total would dip.
        WebSocket socket = webSocket;
        // OkHttp refuses a frame once the socket is closing or its outgoing buffer is full. A
        // refused frame is not counted.
        if (socket != null && socket.send(ByteString.of(data))) {
            bytesEnqueued.addAndGet(data.length);
        }
    }

    /**
     * True while frames are still queued and not yet written to the network.
     */
    public boolean isBusy() {
        WebSocket socket = webSocket;
        return socket != null && socket.queueSize() > 0;
    }

    /**
     * Payload bytes written to the network so far (queued frames not counted, framing not
     * counted).
     */
    public synchronized long getBytesSent() {
        WebSocket socket = webSocket;
        // For example, 10000 bytes enqueued with 2500 still queued gives 7500 sent.
        return socket == null ? 0 : bytesEnqueued.get() - socket.queueSize();
    }

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }
}
