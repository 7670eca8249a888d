/*
 * Fetches the device's public IP address from the ipify text endpoint on a background thread and
 * stores it in a result object. perform returns right after starting the thread and getResult does
 * not wait for it; the thread fills the IP whenever the response arrives. A response body that is
 * not a valid address is stored as null, and an IOException leaves the IP untouched and is only
 * logged.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.XLog;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.conn.util.InetAddressUtils;

public class PublicIpMeasurement extends AbstractFinishListenable implements SingleMeasurement {
    private static final String TAG = PublicIpMeasurement.class.getSimpleName();
    private PublicIpMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction) {
        XLog.d(TAG, "perform()");
        result = new PublicIpMeasurementResult();
        // The instruction's name is kept as the candidate address.
        result.setIpCandidate(instruction.getName());
        // The thread fills the result of this perform, even if a later perform replaced the field.
        final PublicIpMeasurementResult requestResult = result;
        Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								XLog.d(TAG, "called IP()");
        						final Request request = new Request.Builder()
												.url("https://api.ipify.org?format=txt").get().build();
								try {
									Response response = RaltaTiaNdcSdk.getHttpClient().newCall(request).execute();
									String ip = response.body().string();
									// An error page or any body that is neither IPv4 nor IPv6 text
									// is stored as null.
									requestResult.setPublicIp(isValidIp(ip) ? ip : null);

								} catch (IOException e) {
									XLog.logException(TAG, e, "perform() IOException");
								}

							}
						});
		t.start();
    }

	public static boolean isValidIp(String ip) {
		// Null input returns false before reaching the Apache address checks.
		return ip != null && (InetAddressUtils.isIPv4Address(ip) || InetAddressUtils.isIPv6Address(ip));
	}

    @Override
    public Saveable getResult() {
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.PUBLIC_IP;
    }

    @Override
    public int getInterval() {
        return 500;
    }
}
