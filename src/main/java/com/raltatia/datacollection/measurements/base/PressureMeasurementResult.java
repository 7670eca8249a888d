/*
 * Holds the latest pressure reading and its accuracy in a process-wide single instance that sensor
 * callbacks write into, and turns them into database columns. saveTo walks every SaveableField and
 * asks getFieldValue for the matching value, writing either the plain column name or the name with
 * a session-point suffix. The static getColumnNames helpers hand the same field list to DbUtils
 * for table definitions and upgrade statements, so a constant added to the enum flows into the
 * schema, the upgrade list and both saves.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class PressureMeasurementResult implements ScalarSensorResult, Saveable, SessionSaveable {
	/**
	 * Lazily created by getInstance; the sensor listener and readers share this one object.
	 */
	private static PressureMeasurementResult instance;

	private float pressure;
	private float pressureAccuracy;

	@Override
	public void setValue(float pressure) {
		this.pressure = pressure;
	}

	@Expose
	public float getValue(){
		return pressure;
	}

	@Override
	public void setAccuracy(float pressureAccuracy) {
		this.pressureAccuracy = pressureAccuracy;
	}


	/**
	 * Each constant is a column: its name is the column name, the first number its version tag and
	 * the class its declared column type.
	 */
	public enum SaveableField implements DbField {
		PRESSURE(3000000, Float.class),
		PRESSURE_ACC(3000000, Integer.class);

		int version;
		Class type;

		SaveableField(int value, Class type) {
			this.type = type;
			version = value;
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

	@Override
	public ContentValues saveTo(ContentValues contentValues) {
		for (DbField field : SaveableField.values()) {
			DbUtils.putValue(contentValues, field.getName(), getFieldValue(field));
		}
		return contentValues;
	}

	@Override
	public ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint) {
		for (DbField field : SaveableField.values()) {
			// Suffixing keeps several session points of one row apart, e.g. a suffix X turns the
			// column PRESSURE into PRESSUREX.
			DbUtils.putValue(contentValues, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
		}
		return contentValues;
	}

	@Override
	public ScheduleManager.Event getEvent() {
		return ScheduleManager.Event.EMPTY;
	}

	public static List<String> getColumnNames(int upVersion, int downVersion, String tableName, DbUtils.AddSuffixes addSuffix) {
		return DbUtils.getUpgradeStatements(upVersion, downVersion, tableName, SaveableField.values(), addSuffix);
	}

	public static String getColumnNames(DbUtils.AddSuffixes addSuffix) {
		return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffix);
	}

	private Object getFieldValue(DbField field) {
		SaveableField f = (SaveableField) field;
		switch (f) {
			case PRESSURE_ACC:
				return pressureAccuracy;
			case PRESSURE:
				return pressure;
			default:
				return null;
		}
	}

	public static PressureMeasurementResult getInstance() {
		if (instance == null) {
			instance = new PressureMeasurementResult();
		}
		return instance;
	}

}
