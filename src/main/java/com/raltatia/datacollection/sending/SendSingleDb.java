/*
 * Uploads the pending rows of one measurement table to the endpoint for its class, as a
 * gzip-compressed JSON body signed with an HMAC-SHA256 header. sendDb holds the main loop, and it
 * runs either directly or on a background thread through SendSingleDbTask. Each pass builds a
 * SendingDatabase.RowInserter, streams installation fields and report rows into the body, posts it
 * with the shared OkHttp client, and saves the log row whether or not the call succeeded. A static
 * failure counter shared by all calls ends a run after two failed passes in a row, and native
 * libraries loaded in the static block supply the HMAC key.
 */
package com.raltatia.datacollection.sending;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.CollectionRoutines;
import com.raltatia.datacollection.CollectionRoutinesService;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.invariable.InstallReferrer;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.utils.DbExporter;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Checks whether there is data to send; if so, prepares and sends it.
 */
public class SendSingleDb {

    static final String TAG = SendSingleDb.class.getSimpleName();

    /**
     * Recorded in every log row; SendingConfig reads only STANDARD rows when deciding whether a
     * scheduled send is due.
     */
    public enum SendSchedule {IMMEDIATE, STANDARD, DAILY, TEST}

    ;


    /**
     * Runs sendDb off the calling thread, using the arguments captured at construction.
     */
    public static class SendSingleDbTask extends AsyncTask<Void, Void, Void> {

        HasDbTable table;

        MeasurementManager.MeasurementClass measurementClass;
        SendSchedule schedule;
        MeasurementDb db;

        public SendSingleDbTask(MeasurementManager.MeasurementClass measurementClass, HasDbTable table, MeasurementDb db, SendSchedule schedule) {
            this.table = table;

            this.measurementClass = measurementClass;
            this.schedule = schedule;
            this.db = db;
        }

        protected Void doInBackground(Void... voids) {
            sendDb(measurementClass, table, db, schedule);
            return null;
        }
    }

    /**
     * Static, so every sendDb call and task shares it; a successful pass resets it to 0, and each
     * 5xx reply or IOException adds one.
     */
    private static int failureCount = 0;


    // uploads the rows of a single table as gzipped JSON, in up to ten batches
    public static void sendDb(MeasurementManager.MeasurementClass measurementClass, HasDbTable table, MeasurementDb db, SendSchedule schedule) {
        XLog.d(TAG, "DB ", table.getTableName());

        // A collection speed of NONE disables uploading completely, before the table is touched.
        if (Installation.getCollectionSpeed() == CollectionRoutinesService.CollectionSpeed.NONE.speedLevel) {
            return;
        }

        // Holds db's monitor during the reset, which excludes any other block synchronized on the
        // same object.
        synchronized (db) {
            DbUtils.resetTable(db, table.getTableName());
        }

        resetFailureCount();
        int i = -1;
        // i++ compares before it increments, so the body runs with i = 0..9: at most ten passes,
        // and the loop also stops once failureCount reaches 2.
        while (i++ < 9 && failureCount < 2) {

            SendingDatabase.RowInserter rowInserter = new SendingDatabase.RowInserter();
            rowInserter.setSchedule(schedule);
            rowInserter.setTime(System.currentTimeMillis());
            rowInserter.setTableName(table.getTableName());

            // The cursor is queried again on every pass, after the previous pass has reported its
            // sent id range to the table.
            Cursor cursor = table.getRowsCursor();
            cursor.moveToFirst();

            final int rows = cursor.getCount();
            // The first pass uploads any non-zero count, while later passes need at least ten
            // rows; for example, 5 rows on pass 0 are sent, but 5 rows left on pass 1 end the
            // loop.
            if (rows == 0 || (i > 0 && rows < 10)) {
                // Either I have NO rows to upload OR
                // I have already uploaded rows from this table and have few left
                XLog.d(TAG, "Either I have NO rows to upload OR", " I have already uploaded rows from this table and have few left");
                cursor.close();
                break;
            }

            XLog.d(TAG, "Will attempt upload for ", db);

            // The export is only a side copy; its IOException is logged and the upload still goes
            // ahead.
            if (isExportAllowed(measurementClass)) {
                DbExporter exporter = new DbExporter(RaltaTiaNdcSdk.context, table.getTableName());
                try {
                    exporter.export(cursor);
                } catch (IOException e) {
                    XLog.logException(TAG, e, "DB exporter error");
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                GZIPOutputStream zos = new GZIPOutputStream(bos);
                JsonFactory jsonFactory = new JsonFactory();

                // The generator writes through the GZIP stream into bos, so bos holds only
                // compressed bytes.
                JsonGenerator jg = jsonFactory.createGenerator(zos);

                jg.writeStartObject();

                writeInstallationFields(jg);

                // rowInserter is passed in along with the cursor; its min and max id are read back
                // below to tell the table which rows were delivered.
                DatabaseToJson.writeReports(jg, cursor, rowInserter, db);

                jg.writeEndObject();
                // Closing the generator also closes the GZIP stream, because Jackson auto-closes
                // its target by default, and that writes the gzip trailer; reading bos before this
                // would give a truncated body.
                jg.close();

                byte[] payload = bos.toByteArray();

                final String url = SendingConfig.getInstance().getUploadUrl(measurementClass);

                final Request.Builder builder = new Request.Builder()
                        .url(url)
                        .header("Content-Encoding", "gzip")
                        .header("Accept", "*/*")
                        .addHeader("X-CLIENT-ID", Config.getClientId())
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload));

                // The HMAC covers exactly these compressed bytes, so the payload must not change
                // after this point.
                addHmacHeader(payload, builder);

                final Request request = builder.build();

                rowInserter.setBytes(payload.length);        // compressed size

                long start = System.currentTimeMillis();
                final OkHttpClient httpClient = RaltaTiaNdcSdk.getHttpClient();
                // execute() is synchronous and blocks this thread until a response arrives or an
                // IOException is thrown.
                Response response = httpClient.newCall(request).execute();

                rowInserter.addRowCount(rows);
                rowInserter.addResponseCode(response.code());
                response.close();

                XLog.d(TAG, "response.code() " + response.code());
                // Only 5xx codes count as failures; any other code, 4xx included, marks the id
                // range as sent and clears the counter, so 503 adds one while 200 or 400 resets it
                // to 0.
                if ((response.code() / 100) == 5 || db == null || table == null) {
                    failureCount++;
                } else {
                    table.onRowsSent((int) rowInserter.getMinId(), (int) rowInserter.getMaxId());
                    resetFailureCount();
                }
                long end = System.currentTimeMillis();
                rowInserter.setDuration(end - start);
                rowInserter.setRows(rows);
            } catch (IOException e) {
                // Network and serialisation errors also count as a failure; the duration and row
                // count stay unset in the log row.
                failureCount++;
                XLog.logException(TAG, e, "sendSingleDb() IOException");

            } finally {
                // Runs on every pass that got past the row check, so failed attempts are logged
                // too, with PARTIAL_SUCCESS false when no 2xx code was added.
                rowInserter.save();
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        XLog.d(TAG, "Finished!");
    }

    private static void resetFailureCount() {
        failureCount = 0;
    }

    /**
     * Maps a 4-bit value 0..15 to its uppercase hex character.
     */
    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Decodes the hex key to raw bytes, computes HMAC-SHA256 over the payload and returns the
     * 32-byte digest as 64 uppercase hex characters; if the algorithm or key is rejected, it logs
     * the error and returns an empty string, so the header is still sent.
     */
    public static String computeHmac(byte[] payload, String key) {
        try {
            final Mac sha256HMAC = Mac.getInstance("HmacSHA256");
            byte[] keyBytes = ByteString.decodeHex(key).toByteArray();
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");
            sha256HMAC.init(secretKey);
            return new String(toHex(sha256HMAC.doFinal(payload)));
        } catch (NoSuchAlgorithmException e) {
            XLog.logException(TAG, e, "getHmac2() NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            XLog.logException(TAG, e, "getHmac2() InvalidKeyException");
        }
        return "";
    }

    private static native String invokeNativeFunction();

    private static native String invokeNativePack();

    private static native String invokeNativePackEx();

    static {
        // native-lib must load or class initialisation fails; a missing openCollection library is
        // only logged.
        System.loadLibrary("native-lib");
        try {
            System.loadLibrary("openCollection");
        } catch (UnsatisfiedLinkError e) {
            XLog.warn(TAG, "Should only happen in units tests");
        }
    }

    /**
     * Adds X-hmac-version 2 and an X-hmac header computed over the payload, using a key string
     * returned by native code.
     */
    static void addHmacHeader(byte[] payload, Request.Builder builder) {
        builder.addHeader("X-hmac-version", "2");
        if ("externalSdk".equals("sdk") || "externalSdk".equals("externalSdk")) {
            if ("release".equals("release")) {
                builder.addHeader("X-hmac", computeHmac(payload, invokeNativePack()));
            } else {
                builder.addHeader("X-hmac", computeHmac(payload, invokeNativePackEx()));
            }
        } else {
            builder.addHeader("X-hmac", computeHmac(payload, invokeNativeFunction()));
        }
    }

    /**
     * Writes two characters per byte, high nibble first; masking with 0xFF keeps negative bytes in
     * 0..255, so byte -1 becomes 255 and yields "FF", while 0x0A yields "0A".
     */
    public static char[] toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return hexChars;
    }

    /**
     * Emits an "installation" object with one string field per Installation.Invariant, keyed by
     * constant name, as the first member of the upload body.
     */
    static void writeInstallationFields(JsonGenerator jg) throws IOException {
        jg.writeObjectFieldStart("installation");
        for (Installation.Invariant invariant : Installation.Invariant.values()) {
            jg.writeStringField(invariant.name(), Installation.getInvariant(invariant));
        }
        jg.writeEndObject();
    }

    /**
     * Builds a flat JSONObject of the same invariants plus the stored install referrer values; a
     * key that fails to insert is logged and skipped, and the rest are still added.
     */
    static JSONObject buildInstallationJson() {

        JSONObject installJsonObj = new JSONObject();

        for (Installation.Invariant invariant : Installation.Invariant.values()) {
            try {
                installJsonObj.put(invariant.name(), Installation.getInvariant(invariant));
            } catch (JSONException e) {
                XLog.warn(TAG, "Installation JSON exception", e);
            }
        }
        for(InstallReferrer.ReferrerData data : InstallReferrer.ReferrerData.values() ) {
            try {
                installJsonObj.put(data.name(), InstallReferrer.getStoredReferrer(data));
            } catch (JSONException e) {
                XLog.warn(TAG, "InstallReferrer JSON exception", e);
            }
        }

        return installJsonObj;
    }

    /**
     * Export needs a CORE or CORE_X_SPEED class and, from API 23 (M) on, a granted runtime
     * WRITE_EXTERNAL_STORAGE permission; below M the permission is granted at install, so only the
     * auto-export switch decides.
     */
    private static boolean isExportAllowed(MeasurementManager.MeasurementClass measurementClass) {

        if (((measurementClass == MeasurementManager.MeasurementClass.CORE)
                || (measurementClass == MeasurementManager.MeasurementClass.CORE_X_SPEED))
                && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || RaltaTiaNdcSdk.context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)))  {
            return CollectionRoutines.isAutoExportEnabled();
        } else {
            return false;
        }
    }
}
