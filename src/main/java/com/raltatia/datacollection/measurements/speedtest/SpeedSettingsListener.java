/*
 * Copies a settings dialog's inputs into SpeedMeasurement's static settings when a dialog button
 * is clicked; the which argument is not read, so any button applies them. Every field must be set
 * before the dialog can fire, and measurements started afterwards use the new values.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.List;

final class SpeedSettingsListener implements DialogInterface.OnClickListener {
    EditText uploadSettingInput;
    EditText downloadSettingInput;
    EditText defaultDownloadInput;
    EditText defaultUploadInput;
    RadioButton downloadSourceRadio;
    RadioButton uploadSourceRadio;
    Spinner downloadUrlSpinner;
    List downloadUrls;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty or non-numeric field keeps its setting, and the others are still applied.
        SpeedMeasurement.uploadSetting = parse(uploadSettingInput, SpeedMeasurement.uploadSetting);
        SpeedMeasurement.downloadSetting = parse(downloadSettingInput, SpeedMeasurement.downloadSetting);
        SpeedMeasurement.defaultDownloadConfig = parse(defaultDownloadInput, SpeedMeasurement.defaultDownloadConfig);
        SpeedMeasurement.defaultUploadConfig = parse(defaultUploadInput, SpeedMeasurement.defaultUploadConfig);
        // The spinner position indexes downloadUrls, so the list must hold the spinner's items in
        // the same order.
        SpeedMeasurement.downloadUrl = (String) downloadUrls.get(downloadUrlSpinner.getSelectedItemPosition());
        // A checked radio selects source 0, the CDN test; an unchecked one selects 1, MLabTest.
        SpeedMeasurement.downloadSource = downloadSourceRadio.isChecked() ? 0 : 1;
        SpeedMeasurement.uploadSource = uploadSourceRadio.isChecked() ? 0 : 1;
    }

    private static int parse(EditText input, int current) {
        try {
            return Integer.parseInt(input.getText().toString());
        } catch (NumberFormatException e) {
            return current;
        }
    }

}
