/*
 * Sends the daily report on a new thread. The report is one JSON object holding the version value
 * of every SemiVariable field, placed in a reports array next to installation data and posted as
 * UTF-8 JSON to the daily upload URL. The same payload bytes are used for the request body, the
 * HMAC header and the recorded byte count. Once a response arrives, a row with the response code,
 * duration, time and a count of one is saved through the row inserter.
 */
package com.raltatia.datacollection.sending;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.utils.XLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendDailyData extends SendSingleDb {
    /**
     * Sends the daily report in a background thread and records the result.
     */
    public static void sendDailyReport() {
        // The inserter is created on the calling thread and filled in on the worker thread; the
        // DAILY schedule is set on the record it will save.
        final SendingDatabase.RowInserter rowInserter = new SendingDatabase.RowInserter();
        rowInserter.setSchedule(SendSingleDb.SendSchedule.DAILY);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                for (SemiVariable.SaveableField saveableField : SemiVariable.SaveableField.values()) {
                    // A field whose value cannot be added is logged and left out, and the
                    // remaining fields are still added.
                    try {
                        jsonObject.put(
                                saveableField.name(),
                                SemiVariable.getVersionValue(saveableField)
                        );
                    } catch (JSONException e) {
                        XLog.logException(TAG, e);
                    }
                }

                // put the fields into a reports array
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonObject);

                JSONObject json = new JSONObject();
                try {
                    // If either put fails, the exception is logged and the request is still sent
                    // with whatever was added.
                    json.put("installation", buildInstallationJson());
                    json.put("reports", jsonArray);
                } catch (JSONException e) {
                    XLog.logException(TAG, e);
                }

                // The payload is plain UTF-8 JSON and is not compressed. If encoding fails, an
                // empty body is sent.
                byte[] payload = new byte[0];
                try {
                    payload = json.toString()
                            .getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    XLog.logException(TAG, e);
                }

                XLog.d(TAG, "Daily JSON ", json.toString());

                // Build the request, send it and save the result to the DB
                Request.Builder requestBuilder = new Request.Builder()
                        .url(SendingConfig.getInstance()
                                .getUploadUrl(MeasurementManager.MeasurementClass.DAILY))
                        .addHeader("Accept", "*/*")
                        .addHeader("X-CLIENT-ID", Config.getClientId())
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                payload
                        ));

                // addHmacHeader is given the same bytes as the body, so it works on exactly what
                // will be sent.
                addHmacHeader(payload, requestBuilder);

                // The count is the length of the encoded payload rather than of the JSON string,
                // so a multi-byte character counts once for each of its bytes.
                rowInserter.setBytes(payload.length);

                long currentTimeMillis = System.currentTimeMillis();
                Response response;
                Request request;
                request = requestBuilder.build();
                try {
                    // execute blocks this worker thread until the server answers. Any HTTP status,
                    // including error codes, counts as a response and is recorded.
                    response = RaltaTiaNdcSdk.getHttpClient()
                            .newCall(request)
                            .execute();

                    rowInserter.addResponseCode(response.code());
                    response.close();
                    // The duration runs from just before the call until after the response is
                    // closed.
                    rowInserter.setDuration(System.currentTimeMillis() - currentTimeMillis);
                    rowInserter.setTime(System.currentTimeMillis());
                    rowInserter.setRows(1L);

                    rowInserter.save();
                } catch (IOException e) {
                    // On a network failure nothing is saved, so no daily send is recorded for this
                    // attempt.
                    XLog.logException(TAG, e);
                }
            }
        }).start();
    }
}
