package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

/**
 * Class for storing battery state measurement.
 * <p/>
 * The fields present in exactly the same format as in the intent battery
 * changed sticky broadcast in order to make pulling the fields from the intent
 * automagic
 */
public class BatteryMeasurementResult implements Saveable, SessionSaveable
{

    /**
     * Every column was added at 3000000. The column name is the constant name.
     */
    public enum SaveableField implements DbField
    {
        BT_LEVEL(3000000, Integer.class),
        /* ** We store the level **  android.os.BatteryManager.EXTRA_LEVEL */
        BT_SCALE(3000000, Integer.class),
        /* ** We store the scale *** android.os.BatteryManager.EXTRA_SCALE */

        BT_HEALTH(3000000, Integer.class),
        /* *** Stored as integer *** android.os.BatteryManager.EXTRA_HEALTH */

        BT_PLUGGED(3000000, Integer.class),
        /* Just store the value of the integer *** android.os.BatteryManager.EXTRA_PLUGGED */

        BT_STATUS(3000000, Integer.class),
        /* Just store the value of the integer *** android.os.BatteryManager.EXTRA_STATUS */

        BT_TECH(3000000, String.class),
        /* *** Just store the value of the string *** android.os.BatteryManager.EXTRA_TECHNOLOGY */

        BT_TEMP(3000000, Integer.class),
        /* *** Just store the value of the integer *** android.os.BatteryManager.EXTRA_TEMPERATURE */

        BT_VOLT(3000000, Integer.class),
        /* *** Just store the value of the integer *** android.os.BatteryManager.EXTRA_VOLTAGE */

        BT_PRESENT(3000000, Boolean.class);
        /* *** Just store the value of the boolean *** android.os.BatteryManager.EXTRA_PRESENT */

        final int versionAdded;
        final Class valueType;

        @Override
        public String getName()
        {
            return name();
        }

        @Override
        public Class getType()
        {
            return valueType;
        }

        @Override
        public int getVersion()
        {
            return versionAdded;
        }

        /**
         * Keeps the column's versionAdded and value type for DbUtils.
         */
        SaveableField(final int versionAdded, final Class type)
        {
            this.valueType = type;
            this.versionAdded = versionAdded;
        }
    }

    /**
     * Statistics about the charge level available.
     */
    protected int level;

    /**
     * The maximum battery level.
     */
    protected int scale;

    /**
     * Indicates the current battery health.
     */
    protected int health;

    /**
     * Indicates the source of power that the device is plugged into.
     */
    protected int plugged;

    /**
     * Indicates whether the battery is holding a charge or is this device
     * plugged in and taking power
     */
    protected int status;

    /**
     * String describing the technology of the current battery.
     */
    protected String technology;

    /**
     * The current temperature of the phone's battery in tenths of a degree
     * Centigrade, or -1 if no temperature is available.
     */
    protected int temperature;

    /**
     * The current battery's voltage level, in millivolts.
     */
    protected int voltage;

    /**
     * Boolean indicating whether the battery is actually present.
     */
    protected boolean present;

    public BatteryMeasurementResult()
    {
    }

    /**
     * Copies the battery extras. A missing int extra becomes -1, and a missing present flag
     * becomes true. With a null intent the fields stay 0, null and false.
     */
    public void loadFromIntent(Intent batteryIntent)
    {
        if (batteryIntent != null)
        {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Null when the intent carries no technology string.
            technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            present = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
        }
    }

    /**
     * Maps each column to the matching field. The BT_TEMP value is stored unconverted.
     */
    private Object getFieldValue(DbField field)
    {
        Object returnVal = null;
        switch ((SaveableField) field)
        {
            case BT_LEVEL:
                returnVal = level;
                break;
            case BT_PLUGGED:
                returnVal = plugged;
                break;
            case BT_SCALE:
                returnVal = scale;
                break;
            case BT_HEALTH:
                returnVal = health;
                break;
            case BT_PRESENT:
                returnVal = present;
                break;
            case BT_STATUS:
                returnVal = status;
                break;
            case BT_TECH:
                returnVal = technology;
                break;
            case BT_TEMP:
                returnVal = temperature;
                break;
            case BT_VOLT:
                returnVal = voltage;
                break;
        }
        return returnVal;
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues)
    {
        for (SaveableField field : SaveableField.values())
        {
            DbUtils.putValue(contentValues, field.name(), getFieldValue(field));
        }
        return contentValues;
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint)
    {
        // Each column gets the session point's abbreviation as a suffix, so several session points
        // can share one row.
        for (SaveableField field : SaveableField.values())
        {
            DbUtils.putValue(contentValues, field.name() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }
        return contentValues;
    }

    @Override
    public ScheduleManager.Event getEvent()
    {
        return null;
    }

    public static List<String> getTableCreationStatements(
        final int newVersion, final int oldVersion,
        final String tableName, final DbUtils.AddSuffixes addSuffixes)
    {
        return DbUtils.getUpgradeStatements(
            newVersion, oldVersion, tableName,
            SaveableField.values(), addSuffixes);
    }

    public static String getColumnDefinitions(DbUtils.AddSuffixes addSuffixes)
    {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }
}
