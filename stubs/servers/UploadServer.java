/*
 * Checks each request in turn: method and path, then the HMAC over the raw body, then the JSON.
 * Only a request that passes all three reaches the disk. The file number comes from one counter
 * shared by every table and taken before the write, so uploads to events then users give
 * events-1.json and users-2.json, and a failed store still uses up a number.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SDK's upload server, https://data-api-prod.example/android/v3/{table}. A POST
 * must carry X-hmac: the upper-case hex HMAC-SHA256 of the body as sent, keyed with the hex key the
 * native stand-in hands out (NDC_HMAC_KEY); else 401. A gzip body (Content-Encoding: gzip) is
 * un-gzipped; a body that is not a JSON object with "installation" and "reports" gets 400. Each
 * upload is kept as {table}-{n}.json in the folder named by the system property stubs.received
 * (else target/stubs-received) and answered 200; when it cannot be stored the answer is 503.
 */
public class UploadServer implements HttpHandler {
    private static final AtomicInteger count = new AtomicInteger();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String table = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(exchange.getRequestBody());
        int status;
        String note = "";
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/android/v3/") || table.isEmpty()) {
            status = 404;
        } else if (!hmac(body).equals(exchange.getRequestHeaders().getFirst("X-hmac"))) {
            status = 401;
            note = " bad X-hmac";
        } else {
            String json;
            JSONObject upload;
            try {
                json = new String("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                        ? readAll(new GZIPInputStream(new ByteArrayInputStream(body))) : body, StandardCharsets.UTF_8);
                upload = new JSONObject(json);
                note = " " + upload.getJSONArray("reports").length() + " reports, installation "
                        + upload.getJSONObject("installation").length() + " fields";
            } catch (Exception e) {
                json = null;
                note = " " + e;
            }
            if (json == null) {
                status = 400;
            } else {
                File dir = new File(System.getProperty("stubs.received", "target/stubs-received"));
                File file = new File(dir, table + "-" + count.incrementAndGet() + ".json");
                try {
                    dir.mkdirs();
                    Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
                    status = 200;
                    note += ", kept as " + file;
                } catch (IOException e) {
                    status = 503;
                    note += ", not stored: " + e;
                }
            }
        }
        byte[] answer = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
        System.out.println("upload server: POST " + path + " " + body.length + " bytes -> " + status + note);
    }

    private static String hmac(byte[] body) {
        String key = System.getenv("NDC_HMAC_KEY");
        if (key == null || key.length() % 2 != 0) {
            return "";
        }
        try {
            byte[] keyBytes = new byte[key.length() / 2];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
