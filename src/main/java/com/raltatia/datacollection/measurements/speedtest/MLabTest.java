/*
 * Runs an NDT speed test against a server found through the mlab-ns lookup service and stores the
 * figures in a SpeedMeasurementResult. runTest starts the lookup. Its callback resolves the host's
 * IP on a separate thread and opens the control WebSocket on port 3001. Each binary control
 * message is decoded as a 3-byte header plus JSON text. It goes to the active subtest if there is
 * one, otherwise to the login state machine in currentState. The subtests open their own data
 * sockets on ports the server sends them and reply over the shared control socket.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.raltatia.datacollection.androidwebsockets.WebSocketClient;
import com.raltatia.datacollection.utils.XLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an NDT speed test over WebSockets. It finds a server, opens a control socket on port 3001
 * and hands each server message either to the running subtest or to the login state machine. Each
 * instance keeps its own subtest queue and state.
 */
public class MLabTest extends GenericTest {
    private final static String TAG = MLabTest.class.getSimpleName();
    /**
     * Control socket shared with the subtests, which send their replies through it; it is null
     * until connectControlSocket runs.
     */
    WebSocketClient webSocket;
    private String serverHost = "";
    /**
     * Set just before the control socket connects and cleared on logout. Failures are reported
     * only while it is true.
     */
    private boolean connected = false;
    /**
     * Test mask sent at login; resolveServerIp also reads it to decide whether download fields (4
     * or 6), upload fields (2 or 6) or both are filled.
     */
    private int testsToRun;
    /**
     * Subtest that currently owns incoming control messages; null between subtests.
     */
    private NDTtestModule currentSubtest;
    /**
     * Subtests announced by the server, stored in reverse order so that removing the last element
     * yields them in the server's order.
     */
    private ArrayList<NDTtestModule> pendingSubtests = new ArrayList<>();
    private State currentState;

    public MLabTest(int tests_to_run) {
        testsToRun = tests_to_run;
    }

    @Override
    void runTest(SpeedMeasurementResult result) {
        // The fresh jsonData receives the key/value pairs that parseResults copies from the
        // server's result messages; the method returns at once and the test continues
        // asynchronously.
        this.result = result;
        result.jsonData = new JSONObject();
        startTests();
    }

    /**
     * Builds the login frame by replacing the three leading placeholder characters with a type
     * byte and a two-byte length.
     */
    private byte[] buildLoginMessage(int type) {
        // Bit 16 is always OR-ed into the requested tests, e.g. type 6 gives 6 | 16 = 22 and the
        // mask string "22".
        String test_mask = ""+(type | 16);
        String my_message = "XXX { \"msg\": \"v3.5.5\", \"tests\": \"" + test_mask + "\" }";
        int message_size = my_message.length();
        byte[] payload = my_message.getBytes(Charset.forName("UTF-8"));

        // Set the type
        payload[0] = 11;

        // Set the size
        payload[1] = 0;
        // Only the low length byte is written, so the JSON body must stay under 256 characters.
        payload[2] = (byte)(message_size - 3);

        return payload;
    }

    /**
     * Frames a {"msg": ...} body after a 3-byte header: the type, then the body length in
     * big-endian order. The length is counted in characters minus the three placeholders, which
     * matches the byte count only for ASCII contents.
     */
    private byte[] buildMessage(int message_type, String message_contents) {
        String my_message = "XXX{ \"msg\": \""+message_contents+"\" } ";
        byte[] payload = my_message.getBytes();

        // Set the type
        payload[0] = (byte) message_type;

        // Set the size
        payload[1] = (byte)((my_message.length() - 3 >> 8) & 0xFF);
        payload[2] = (byte)((my_message.length() - 3) & 0xFF);

        return payload;
    }



    /**
     * Splits a control frame into its three header bytes (as boxed Byte values in slots 0 to 2)
     * and the remaining bytes decoded as a string in slot 3. Frames shorter than three bytes make
     * copyOfRange throw.
     */
    private Object[] parseMessage(byte[] message) {
        Object[] ret = new Object[4];
        byte[] payload = Arrays.copyOfRange(message, 3, message.length);
        String payload_string = new String(payload);
        for (int i=0; i<3; i++) {
            ret[i] = message[i];
        }
        ret[3] = payload_string;
        return ret;
    }

    /**
     * Opens a data-socket client for a subtest on the port the server sent. It uses the same
     * headers as the control socket, but the subprotocol is subtask_type ("s2c" or "c2s").
     */
    private WebSocketClient createClient(int port, String subtask_type, WebSocketClient.Listener listener) {
        String url = "ws://" + serverHost + ":"+port+"/ndt_protocol";

        List<Pair<String, String>> headers = Arrays.asList(new Pair<>("Sec-WebSocket-Protocol", subtask_type),
                new Pair<>("Sec-WebSocket-Version", "13"),
                new Pair<>("Upgrade", "websocket"),
                new Pair<>("Cache-control", "no-cache"),
                new Pair<>("Connection", "Upgrade"),
                new Pair<>("Accept-Encoding", "gzip, deflate, sdch"),
                new Pair<>("Accept-Language", "en,pt;q=0.8,en-US;q=0.6,es;q=0.4,fr;q=0.2"),
                new Pair<>("Sec-WebSocket-Extensions", "permessage-deflate; client_max_window_bit")
        );


        return new WebSocketClient(URI.create(url), listener, headers);
    }

    /**
     * Asks mlab-ns for a server on a background thread and stores its "fqdn" in serverHost. The
     * callback runs in onPostExecute even when the request or JSON parsing failed, in which case
     * serverHost keeps its previous value.
     */
    private void findNdtServer(final Runnable callback) {
        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url("http://mlab-ns.appspot.com/ndt?format=json")
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Charset", "UTF-8")
                .get()
                .build();

        Log.d(TAG, "findNDTserver");

        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "findNDTserver doInBackground");

                try {
                    Response response = client.newCall(request).execute();
                    String responseBody = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        serverHost = jsonObject.getString("fqdn");
                    } catch (JSONException e) {
                            XLog.logException(TAG, e, "findNDTserver() JSONException");
                    }

                    XLog.d(TAG, "server found ", serverHost);

                } catch (IOException e) {
                    XLog.logException(TAG, e, "findNDTserver() error");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // Runs on the thread that started the AsyncTask, after doInBackground has written
                // serverHost.
                callback.run();
            }
        }).execute();
    }

    private void startTests() {
        findNdtServer(new Runnable() {
            @Override
            public void run() {
                resolveServerIp();
                // Called right after resolveServerIp starts its thread, so IP resolution and the
                // control connection proceed in parallel; both read serverHost.
                connectControlSocket();
            }
        });
    }

    private void connectControlSocket() {
        List<Pair<String, String>> headers = Arrays.asList(new Pair<>("Sec-WebSocket-Protocol", "ndt"),
                new Pair<>("Sec-WebSocket-Version", "13"),
                new Pair<>("Upgrade", "websocket"),
                new Pair<>("Cache-control", "no-cache"),
                new Pair<>("Connection", "Upgrade"),
                new Pair<>("Accept-Encoding", "gzip, deflate, sdch"),
                new Pair<>("Accept-Language", "en,pt;q=0.8,en-US;q=0.6,es;q=0.4,fr;q=0.2"),
                new Pair<>("Sec-WebSocket-Extensions", "permessage-deflate; client_max_window_bit")
        );

        // Set before connect(), so an error raised during connection already counts as a test
        // failure in onError.
        connected = true;
        webSocket = new WebSocketClient(URI.create("ws://" + serverHost + ":3001/ndt_protocol"), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                Log.d(TAG, "Connected!");
                // Login is the first frame on the socket; the state machine below then expects
                // SRV_QUEUE or MSG_LOGIN replies.
                webSocket.send(buildLoginMessage(testsToRun));
                currentState = State.LOGIN_SENT;
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onMessage(byte[] data) {
                // If the body is not valid JSON, msg stays null; the subtests then receive null,
                // and the login branches skip their null-guarded work.
                Object [] parsedMessage = parseMessage(data);
                byte message_type = (byte)parsedMessage[0];
                String message_string = (String)parsedMessage[3];
                JSONObject msg = null;
                try {
                    msg = new JSONObject(message_string);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON problem", e);
                }
                // A subtest is taken only when none is active, so each pending subtest gets every
                // message from the one after the previous subtest finished until its own handler
                // returns true.
                if (currentSubtest == null && pendingSubtests.size() > 0) {
                    currentSubtest = pendingSubtests.remove(pendingSubtests.size()-1);
                }
                if (currentSubtest != null) {
                    Log.d(TAG, "Calling a subtest");
                    // A true return frees the slot; the next message then starts the next pending
                    // subtest or, when none remain, goes to the login state machine.
                    if (currentSubtest.handleServerResponse(message_type, msg)) {
                        currentSubtest = null;
                        Log.d(TAG, "Subtest complete");
                    }
                }
                else {
                    XLog.d(TAG, "STATE ", currentState);
                    XLog.d(TAG, "message_type ", (int) message_type);
                    try {
                        if (currentState == State.LOGIN_SENT) {
                            if (message_type == 1) {
                                // SRV_QUEUE
                                if (msg != null) {
                                    // When the queue message equals this string, an empty type 10
                                    // message is sent back; the state stays LOGIN_SENT in every
                                    // SRV_QUEUE case.
                                    if ((""+msg.get("msg")).equals("9990")) {
                                        webSocket.send(buildMessage(10, ""));
                                    }
                                    else if ((""+msg.get("msg")).equals("9977")) {
                                        Log.e(TAG, "TestFailureException");
                                    }
                                    Log.i(TAG, "Got SRV_QUEUE. Ignoring and waiting for MSG_LOGIN");
                                }
                            } else if (message_type == 2) {
                                // MSG_LOGIN
                                if (msg != null && msg.get("msg") != null) {
                                    String version = (String)msg.get("msg");
                                    if (!version.substring(0,1).equals("v")) {
                                        Log.e(TAG,"Bad MSG " + msg.get("msg"));
                                    }
                                    // Any MSG_LOGIN with a non-null msg advances the state, even
                                    // when the version check above logs an error.
                                    currentState = State.WAIT_FOR_TEST_IDS;
                                }
                            } else {
                                Log.e(TAG, "Expected type 1 (SRV_QUEUE) or 2 (MSG_LOGIN) but got " + message_type);
                            }
                        }
                        else if (currentState == State.WAIT_FOR_TEST_IDS) {
                            if (message_type == 2) {
                                if (msg != null && msg.get("msg") != null) {
                                    String [] test_types =  ((String)msg.get("msg")).split(" ");
                                    // The list is walked backwards: for the server string "2 4
                                    // 32", Meta, S2c and C2s are added in that order, and
                                    // remove(size-1) then runs C2s first, S2c second and Meta
                                    // last.
                                    for (int i = test_types.length - 1; i >= 0; i--) {
                                        if (test_types[i].equals("2")) {
                                            Log.i(TAG, "new NdtC2sTest()");
                                            pendingSubtests.add(new NdtC2sTest());
                                        }
                                        else if (test_types[i].equals("4")) {
                                            pendingSubtests.add(new NdtS2cTest());
                                        }
                                        else if (test_types[i].equals("32")) {
                                            pendingSubtests.add(new NdtMetaTest());
                                        }
                                        else if (test_types[i].equals("")) {
                                            // Skip empty entries
                                        }
                                        else {
                                            Log.e(TAG, "Unknown test type");
                                        }
                                    }
                                    // Unknown IDs are logged and skipped, but the state still
                                    // advances, so an ID list with no known tests goes straight to
                                    // waiting for results.
                                    currentState = State.WAIT_FOR_MSG_RESULTS;
                                }
                            }
                        }
                        else if (currentState == State.WAIT_FOR_MSG_RESULTS) {
                            // Type 8 messages may arrive more than once; each one's key/value
                            // lines are added to jsonData, and a later value for the same key
                            // replaces the earlier one.
                            if (message_type == 8) {
                                Log.d(TAG, "MSG_RESULTS " + msg);
                                // MSG_RESULTS
                                parseResults(msg);
                            }
                            else if (message_type == 9) {
                                Log.d(TAG, "logging out ");
                                // MSG_LOGOUT
                                notifyFinished();
                                connected = false;
                                webSocket.disconnect();
                            }
                        }

                    } catch (JSONException e) {
                        // A JSONException after logout is ignored because connected is false by
                        // then.
                        if (connected) {
                            Log.e(TAG, "onMessage JSONException", e);
                            notifyFailed();
                        }
                    }
                }
            }

            @Override
            public void onDisconnect(int code, String reason) {
                XLog.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
            }

            @Override
            public void onError(Exception error) {
                // Errors on the control socket report a failure only before logout; they are
                // logged in every case.
                if (connected) {
                    Log.e(TAG, "onMessage JSONException", error);
                    notifyFailed();
                }
                Log.e(TAG, "Error on main NDT socket!", error);
            }
        }, headers);
        webSocket.connect();
    }

    /**
     * Each line of the msg text must have the form "key: value", e.g. "a: 1\nb: 2" stores a="1"
     * and b="2" as strings in jsonData.
     */
    private void parseResults(JSONObject msg) throws JSONException {
        String [] lines =  msg.getString("msg").split("\n");

        for (String line : lines) {
            // A value that itself contains ": " is cut at that point, because only parts[1] is
            // kept.
            String [] parts = line.split(": ");
            String key = parts[0];
            String value = parts[1];
            result.jsonData.put(key, value);
        }

    }


    /**
     * One set of states serves both the login machine and the subtests; each subtest keeps its own
     * state field that starts at WAIT_FOR_TEST_PREPARE.
     */
    private enum State {
        WAIT_FOR_MSG_RESULTS, LOGIN_SENT, WAIT_FOR_TEST_PREPARE, WAIT_FOR_TEST_IDS, WAIT_FOR_TEST_FINALIZE, WAIT_FOR_TEST_MSG, WAIT_FOR_TEST_MSG_OR_TEST_FINISH, DONE, WAIT_FOR_TEST_START;
    }

    /**
     * Returns true once the subtest has received its final message, which hands control back to
     * the main loop.
     */
    private interface NDTtestModule {
        public boolean handleServerResponse(int type, JSONObject msg);
    }

    /**
     * Download subtest: it counts the bytes received on its own data socket, sends the computed
     * speed back on the control socket and then collects the server's results.
     */
    private class NdtS2cTest implements NDTtestModule {
        private WebSocketClient socket;
        private State state = State.WAIT_FOR_TEST_PREPARE;
        private long lastUpdate = 0;
        private long startTime;
        private long endTime;
        private long bytesReceived;
        private int serverPort;

        @Override
        public boolean handleServerResponse(int message_type, JSONObject msg) {
            try {
                Log.d(TAG, "NdtS2cTest handleServerResponse called");
                if (state == State.WAIT_FOR_TEST_PREPARE && message_type == 3) {
                    Log.d(TAG, "NdtS2cTest WAIT_FOR_TEST_PREPARE");
                    serverPort = msg.getInt("msg");
                    Log.d(TAG, "NdtS2cTest serverPort " + serverPort);

                    socket = createClient(serverPort, "s2c", new WebSocketClient.Listener() {
                        @Override
                        public void onConnect() {
                            startTime = System.currentTimeMillis();
                        }

                        @Override
                        public void onMessage(String message) {
                            Log.i(TAG,"DL Speed onMessage string");
                        }

                        @Override
                        public void onMessage(byte[] data) {
                            // The received bytes include an estimate of the WebSocket frame
                            // header: 2 bytes for payloads under 126 bytes, 4 bytes for payloads
                            // up to 65535 bytes, and 10 bytes above that.
                            int payload_size = data.length;
                            int header_size = 2;
                            if (payload_size >= 126) {
                                header_size = 4;
                            }
                            if (payload_size >= 65536) {
                                header_size = 10;
                            }

                            // For example, an 8192-byte message adds 8196 to the total.
                            bytesReceived = bytesReceived + header_size + payload_size;

                            long now = System.currentTimeMillis();
                            // Progress is written at most once per 50 ms and never before
                            // startTime, which is set when the data socket connects.
                            if (now - lastUpdate > 50 && now > startTime) {
                                lastUpdate = now;
                                long diff = now - startTime;
                                result.setDlSize(bytesReceived);
                                result.setDlTime(diff);
                            }
                        }

                        @Override
                        public void onDisconnect(int code, String reason) {
                            Log.e(TAG,"DL Speed onDisconnect");
                        }

                        @Override
                        public void onError(Exception error) {
                            notifyFailed();
                            Log.e(TAG, "DL Speed onError", error);
                        }
                    });
                    socket.connect();
                    state = State.WAIT_FOR_TEST_START;
                }
                else if (state == State.WAIT_FOR_TEST_START && message_type == 4) {
                    Log.d(TAG, "NdtS2cTest TEST_START");
                    notifyStarted();
                    state = State.WAIT_FOR_TEST_MSG;
                }
                else if (state == State.WAIT_FOR_TEST_MSG && message_type == 5) {
                    if (endTime == 0) {
                        endTime = System.currentTimeMillis();
                    }
                    // Bytes times 8 divided by milliseconds gives kilobits per second, e.g.
                    // 1,250,000 bytes in 1000 ms gives 10000. endTime is fixed at the first type 5
                    // message only.
                    result.dl_speed = 8 * bytesReceived / (endTime - startTime);
                    // The client's measured speed goes back to the server as a type 5 message on
                    // the control socket, not on the data socket.
                    webSocket.send(buildMessage(5, "" + result.dl_speed));
                    state = State.WAIT_FOR_TEST_MSG_OR_TEST_FINISH;
                }
                else if (state == State.WAIT_FOR_TEST_MSG_OR_TEST_FINISH && message_type == 5) {
                    // Later type 5 messages carry "key: value" result lines that are merged into
                    // jsonData until the finalize message arrives.
                    parseResults(msg);
                }
                else if (state == State.WAIT_FOR_TEST_MSG_OR_TEST_FINISH && message_type == 6) {
                    // TEST_FINALIZE
                    return true;
                }
                else {
                    XLog.d(TAG, "handleServerResponse state ", state);
                    XLog.d(TAG, "handleServerResponse message_type ", message_type);
                }
            } catch (JSONException e) {
                XLog.logException(TAG, e, "handleServerResponse JSONException ");
            }
            return false;
        }
    }

    /**
     * Metadata subtest: on TEST_START it sends the client metadata over the control socket and
     * finishes on TEST_FINALIZE. It opens no socket of its own.
     */
    private class NdtMetaTest implements NDTtestModule {
        private State state = State.WAIT_FOR_TEST_PREPARE;

        @Override
        public boolean handleServerResponse(int message_type, JSONObject msg) {
            Log.d(TAG, "NdtS2cTest handleServerResponse called");
            if (state == State.WAIT_FOR_TEST_PREPARE && message_type == 3) {
                Log.d(TAG, "NdtS2cTest WAIT_FOR_TEST_PREPARE");
                state = State.WAIT_FOR_TEST_START;
            }
            else if (state == State.WAIT_FOR_TEST_START && message_type == 4) {
                Log.d(TAG, "NdtC2sTest TEST_START");
                // A key:value metadata entry followed by an empty type 5 message; the empty one
                // has a 14-byte body as worked out in buildMessage.
                webSocket.send(buildMessage(5, "client.os.name:NDTopensignal"));
                webSocket.send(buildMessage(5, ""));
                state = State.WAIT_FOR_TEST_FINALIZE;
            }
            else if (state == State.WAIT_FOR_TEST_FINALIZE && message_type == 6) {
                return true;
            }
            return false;

        }
    }

    /**
     * Upload subtest: for about ten seconds from TEST_START it pushes a fixed buffer over its own
     * data socket, reporting progress from the socket's byte counter, and then takes the server's
     * figure as the speed.
     */
    private class NdtC2sTest implements NDTtestModule {
        private WebSocketClient socket;
        /**
         * This field shadows the outer connected flag; it tracks only the data socket and is set
         * by that socket's onConnect.
         */
        private boolean connected = false;
        private State state = State.WAIT_FOR_TEST_PREPARE;
        private long startTime;
        private long lastUpdate = 0;
        private long now;
        private byte[] data;
        private int serverPort;


        /**
         * Sends the buffer whenever the socket is idle, then schedules its next call on a new
         * thread while less than ten seconds have passed since startTime. It returns true while
         * more rounds are scheduled and false once the ten seconds are over or an exception
         * occurs.
         */
        private boolean keepSendingData() {
            try {
                now = System.currentTimeMillis();
                // Sending is skipped while the socket is busy or not yet connected, so early
                // rounds may only update progress.
                if (socket != null && !socket.isBusy() && connected) {
                    socket.send(data);
                }

                if (now - lastUpdate > 50 && now > startTime) {
                    lastUpdate = now;
                    long diff = now - startTime;
                    long ul_size;
                    if (socket == null) {
                        ul_size = 0;
                    }
                    else {
                        ul_size = socket.getBytesSent();
                    }
                    // Bits per millisecond, i.e. kilobits per second, computed as a float from the
                    // socket's own count of bytes sent, e.g. 2,500,000 bytes after 2000 ms gives
                    // 10000.0.
                    result.volatileSpeed = 8L * ul_size / (1.0F * diff);
                    result.setUlSize(ul_size);
                    result.setUlTime(diff);
                }
                // Each round starts a thread that starts another thread, which makes the next
                // call; the loop ends on the first call made after startTime plus 10000 ms.
                if (now < startTime + 10 * 1000) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        keepSendingData();
                                    }
                                }).start();
                            } catch (Exception e) {
                                XLog.logException(TAG, e, "NdtC2sTest keepSendingData thread");
                            }
                        }
                    }).start();
                    return true;
                }
                return false;
            }
            catch (Exception e) {
                // An exception ends the sending. The server still ends the subtest with its messages.
                XLog.logException(TAG, e, "NdtC2sTest keepSendingData");
                return false;
            }
        }

        /**
         * Fills the whole buffer once; every round of keepSendingData then resends this same
         * array.
         */
        public NdtC2sTest() {
            // Take the buffer size and fill the whole buffer before sending
            // fill it with pseudo-random data but ensure 0x20 <= data[i] <= 0x7f
            data = new byte[C2S_BUFFER_SIZE];
            for (int i=0; i<data.length; i++) {
                // (i*101) % 94 lies in 0 to 93, so every byte falls in 32 to 125; e.g. for i=1,
                // 101 % 94 = 7, and 7 + 32 = 39.
                data[i] = (byte)((((i * 101) % 94) + 32) & 0xFF);
            }
        }

        @Override
        public boolean handleServerResponse(int message_type, JSONObject msg) {
            try {
                Log.d(TAG, "NdtC2sTest handleServerResponse called");
                if (state == State.WAIT_FOR_TEST_PREPARE && message_type == 3) {
                    Log.d(TAG, "NdtC2sTest WAIT_FOR_TEST_PREPARE");
                    serverPort = msg.getInt("msg");
                    Log.d(TAG, "NdtC2sTest serverPort " + serverPort);

                    // Incoming data and socket errors are ignored here; only the connect event
                    // matters, because it lets keepSendingData start writing.
                    socket = createClient(serverPort, "c2s", new WebSocketClient.Listener() {
                        @Override
                        public void onConnect() {
                            connected = true;
                        }

                        @Override
                        public void onMessage(String message) {
                            // Ignore
                        }

                        @Override
                        public void onMessage(byte[] data) {
                            // Ignore
                        }

                        @Override
                        public void onDisconnect(int code, String reason) {

                        }

                        @Override
                        public void onError(Exception error) {

                        }
                    });
                    socket.connect();

                    state = State.WAIT_FOR_TEST_START;
                }
                else if (state == State.WAIT_FOR_TEST_START && message_type == 4) {
                    Log.d(TAG, "NdtC2sTest TEST_START");
                    // startTime is set before the first round, so the ten-second window and the
                    // progress rates both count from TEST_START.
                    startTime = System.currentTimeMillis();

                    notifyStarted();

                    keepSendingData();

                    state = State.WAIT_FOR_TEST_MSG;
                }
                else if (state == State.WAIT_FOR_TEST_MSG && message_type == 5) {
                    Log.d(TAG, "NdtC2sTest TEST_MSG");
                    // The server's own figure replaces the locally computed volatileSpeed.
                    result.volatileSpeed = msg.getInt("msg");
                    state = State.WAIT_FOR_TEST_FINALIZE;
                }
                else if (state == State.WAIT_FOR_TEST_FINALIZE && message_type == 6) {
                    Log.d(TAG, "NdtC2sTest TEST_FINALIZE");
                    state = State.DONE;
                    return true; // we're all done!
                }
                else {
                    XLog.d(TAG, "handleServerResponse state ", state);
                    XLog.d(TAG, "handleServerResponse message_type ", message_type);

                }
            } catch (JSONException e) {
                XLog.logException(TAG, e, "handleServerResponse JSONException ");
            }

            return false;
        }
    }

    /**
     * Resolves serverHost on its own thread and records the IP, host, a thread count of 1 and a
     * status of 10000 for each direction given by testsToRun.
     */
    private void resolveServerIp(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] ips = {"",""};
                try {
                    InetAddress address = InetAddress.getByName(new URL("http://" + serverHost + ":7123").getHost());
                    // InetAddress.toString gives "hostname/address", so ips[1] is the literal
                    // address; if resolution fails, ips stays {"", ""} and empty strings are
                    // stored.
                    ips = address.toString().split("/");
                } catch (UnknownHostException e) {
                    XLog.logException(TAG, e, "setIp() UnknownHostException");
                } catch (MalformedURLException e) {
                    XLog.logException(TAG, e, "setIp() MalformedURLException");
                }

                // testsToRun 6 matches both this block and the next one, so both directions are
                // filled in.
                if (testsToRun == 4 || testsToRun == 6) {
                    result.setDlIp(ips[1]);
                    result.setDlHost(serverHost);
                    result.setDlThreads(1);
                    result.setDlStatus(10000);
                }
                if (testsToRun == 2 || testsToRun == 6){
                    result.setUlIp(ips[1]);
                    result.setUlHost(serverHost);
                    result.setUlThreads(1);
                    result.setUlStatus(10000);
                }

            }
        }).start();
    }



    /**
     * One mebibyte, i.e. 1,048,576 bytes for each send in the upload subtest.
     */
    private static int C2S_BUFFER_SIZE = 1024 * 1024;
}
