/*
 * Builds and shows the speed test's settings dialog from SpeedMeasurement's static fields. Each
 * input is filled with its current value and stored on one SpeedSettingsListener. That listener is
 * attached to the OK button, so it reads the views when OK is pressed, while Cancel has no
 * listener and changes nothing.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.raltatia.datacollection.R;

import java.util.Arrays;

/**
 * The speed test's settings dialog: SpeedMeasurement's current settings, applied by
 * SpeedSettingsListener on OK to the measurements started later.
 */
public final class SpeedSettingsDialog {

    private SpeedSettingsDialog() {
    }

    public static AlertDialog show(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.speed_settings_dialog, null);
        SpeedSettingsListener listener = new SpeedSettingsListener();
        listener.uploadSettingInput = field(view, R.id.speed_upload_setting, SpeedMeasurement.uploadSetting);
        listener.downloadSettingInput = field(view, R.id.speed_download_setting, SpeedMeasurement.downloadSetting);
        listener.defaultDownloadInput = field(view, R.id.speed_default_download, SpeedMeasurement.defaultDownloadConfig);
        listener.defaultUploadInput = field(view, R.id.speed_default_upload, SpeedMeasurement.defaultUploadConfig);
        // Only the speed_download_cdn and speed_upload_cdn radios go to the listener. The next
        // lines check the mlab radio when the source is 1, and the cdn radio for any other value.
        listener.downloadSourceRadio = view.findViewById(R.id.speed_download_cdn);
        listener.uploadSourceRadio = view.findViewById(R.id.speed_upload_cdn);
        ((RadioButton) view.findViewById(SpeedMeasurement.downloadSource == 1 ? R.id.speed_download_mlab : R.id.speed_download_cdn)).setChecked(true);
        ((RadioButton) view.findViewById(SpeedMeasurement.uploadSource == 1 ? R.id.speed_upload_mlab : R.id.speed_upload_cdn)).setChecked(true);
        // The same DOWNLOAD_URLS array backs this list and the spinner's adapter, so the index
        // indexOf finds is the matching spinner position.
        listener.downloadUrls = Arrays.asList(SpeedMeasurement.DOWNLOAD_URLS);
        listener.downloadUrlSpinner = view.findViewById(R.id.speed_download_url);
        listener.downloadUrlSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, SpeedMeasurement.DOWNLOAD_URLS));
        listener.downloadUrlSpinner.setSelection(listener.downloadUrls.indexOf(SpeedMeasurement.downloadUrl));
        return new AlertDialog.Builder(context).setTitle(R.string.speed_settings_title).setView(view)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Finds the EditText by id, writes value into it as decimal text (7 becomes "7") and returns
     * it for the listener to keep.
     */
    private static EditText field(View view, int id, int value) {
        EditText input = view.findViewById(id);
        input.setText(String.valueOf(value));
        return input;
    }
}
