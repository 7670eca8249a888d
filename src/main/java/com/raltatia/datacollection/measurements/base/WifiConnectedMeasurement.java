/*
 * Reads the type of the active network into a new WifiConnectedMeasurementResult on each perform.
 * getResult then signals finish and returns that result, whose event reports whether Wi-Fi is
 * connected.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class WifiConnectedMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    private static final String tag = WifiConnectedMeasurement.class.getSimpleName();
    private WifiConnectedMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction) {
        result = new WifiConnectedMeasurementResult();

        // The short-circuit means Context.checkSelfPermission, which exists from API 23, is called
        // only above API 22. If permission is denied, the result keeps type -1 and connected stays
        // null, so its event is EMPTY.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                RaltaTiaNdcSdk.context.checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            final ConnectivityManager cm = (ConnectivityManager) RaltaTiaNdcSdk.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network is recorded as -1 through the setter. That sets connected to
            // false, giving WIFI_DISCONNECTED rather than EMPTY.
            if(activeNetwork!=null){
                result.setConnectionType(activeNetwork.getType());
            }
            else{result.setConnectionType(-1);}
        }
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.WIFI_CONNECTED;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
