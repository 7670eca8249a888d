package com.raltatia.datacollection.measurements.speedtest;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.List;

/**
 * Copies the dialog inputs into SpeedMeasurement's static settings, which affect measurements
 * started later.
 */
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
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text. A field that
        // fails stops the assignments after it.
        SpeedMeasurement.uploadSetting = Integer.parseInt(uploadSettingInput.getText().toString());
        SpeedMeasurement.downloadSetting = Integer.parseInt(downloadSettingInput.getText().toString());
        SpeedMeasurement.defaultDownloadConfig = Integer.parseInt(defaultDownloadInput.getText().toString());
        SpeedMeasurement.defaultUploadConfig = Integer.parseInt(defaultUploadInput.getText().toString());
        // downloadUrls must line up with the spinner items by position.
        SpeedMeasurement.downloadUrl = (String) downloadUrls.get(downloadUrlSpinner.getSelectedItemPosition());
        // A checked radio button selects source 0, the CDN. Unchecked selects 1, MLab.
        SpeedMeasurement.downloadSource = downloadSourceRadio.isChecked() ? 0 : 1;
        SpeedMeasurement.uploadSource = uploadSourceRadio.isChecked() ? 0 : 1;
    }

}
