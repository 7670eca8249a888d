/*
 * Holds one wifi on/off reading, writes it into ContentValues under plain column names or with a
 * session point's abbreviation appended, and maps it to a schedule event. The SaveableField enum
 * defines the columns and also feeds the static column-definition and upgrade helpers in DbUtils.
 * setWifiOn writes to both this object and the lazily created shared instance, so getInstance()
 * carries the value from the latest setWifiOn call on any object.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class WifiOnOffMeasurementResult implements Saveable, SessionSaveable {

  private static WifiOnOffMeasurementResult instance;
  private Boolean wifiOn;
  private String label;

  @Override
  public ContentValues saveTo(ContentValues contentValues) {
    // Loops over every SaveableField, so a newly added constant is written automatically; valueFor
    // gives null for any constant it has no case for.
    for (DbField field : SaveableField.values()) {
      DbUtils.putValue(contentValues, field.getName(), valueFor(field));
    }

    return contentValues;
  }

  @Override
  public ScheduleManager.Event getEvent() {
    // Null means no value has been set yet and maps to EMPTY. Otherwise true gives WIFI_ON and
    // false gives WIFI_OFF.
    return wifiOn == null ? ScheduleManager.Event.EMPTY :
        wifiOn ? ScheduleManager.Event.WIFI_ON : ScheduleManager.Event.WIFI_OFF;
  }

  public static List<String> getColumnNames(int newVersion, int oldVersion, String tableName,
      DbUtils.AddSuffixes suffix) {
    // This class only supplies every SaveableField with its version and type; DbUtils builds the
    // result.
    return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), suffix);
  }

  public static String getColumnNameList(DbUtils.AddSuffixes suffixes) {
    return DbUtils.getColumnDefinitions(SaveableField.values(), suffixes);
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Same values as saveTo, but each key gets the session point's abbreviation appended,
   * so readings from different points of one session land in separate columns.
   */
  @Override
  public ContentValues saveTo(ContentValues contentValues,
      MeasurementManager.SessionPoint sessionPoint) {
    for (DbField field : SaveableField.values()) {
      // For example, an abbreviation "_S" turns WIFI_ON into the key "WIFI_ON_S".
      String key = field.getName() + sessionPoint.getAbbreviation();

      DbUtils.putValue(contentValues, key, valueFor(field));
    }

    return contentValues;
  }

  public void setWifiOn(boolean on) {
    wifiOn = on;
    // When called on the shared instance itself, both writes hit the same field.
    getInstance().wifiOn = on;
  }

  private Object valueFor(DbField field) {
    // The cast holds because both saveTo methods pass only SaveableField constants.
    switch ((SaveableField) field) {
      case WIFI_ON:
        return wifiOn;
    }

    return null;
  }

  public enum SaveableField implements DbField {
    /**
     * getName returns the constant name, so the column is called WIFI_ON.
     */
    WIFI_ON(3009000, Boolean.class);

    Class type;
    int version;

    SaveableField(int version, Class type) {
      this.type = type;
      this.version = version;
    }

    @Override
    public String getName() {
      return name();
    }

    @Override
    public Class getType() {
      return type;
    }

    @Override
    public int getVersion() {
      return version;
    }
  }

  /**
   * Created on the first call and kept in a static field after that.
   */
  public static WifiOnOffMeasurementResult getInstance() {
    if (instance == null) {
      instance = new WifiOnOffMeasurementResult();
    }
    return instance;
  }
}
