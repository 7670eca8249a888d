/*
 * Holds one screen sample and mirrors its on and locked states into a lazily created shared
 * instance, so getInstance reflects the most recent values set through any result. Boolean
 * wrappers let a state that was never set stay null: it is written as a null column and getEvent
 * reports EMPTY. Both saveTo overloads walk SaveableField and pull values through getFieldValue,
 * the session overload adding the session point's abbreviation to each column name.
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

public class ScreenMeasurementResult implements Saveable, SessionSaveable {
	private static ScreenMeasurementResult instance;
	/**
	 * Null until setScreenOn runs; each call replaces it in both this object and the shared
	 * instance.
	 */
	private Boolean screenOn;
	private Boolean screenLocked;
	private String label;

	public void setScreenOn(boolean screenOn) {
		this.screenOn = screenOn;
		getInstance().screenOn = screenOn;
	}

	public void setScreenLocked(boolean screenLocked) {
		this.screenLocked = screenLocked;
		getInstance().screenLocked = screenLocked;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public enum SaveableField implements DbField {
		SCREEN_ON(3000000, Boolean.class),
		/**
		 * SCREEN_LOCKED has a higher version tag than SCREEN_ON; both tags go to DbUtils together
		 * with the upgrade range.
		 */
		SCREEN_LOCKED(3007000,Boolean.class);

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
			DbUtils.putValue(contentValues, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
		}
		return contentValues;
	}

	@Override
	public ScheduleManager.Event getEvent() {
		// Three outcomes: null gives EMPTY, true SCREEN_ON, false SCREEN_OFF; e.g. a fresh
		// getInstance() before any setter returns EMPTY.
		if (screenOn == null) {
			return ScheduleManager.Event.EMPTY;
		} else if (screenOn) {
			return ScheduleManager.Event.SCREEN_ON;
		} else {
			return ScheduleManager.Event.SCREEN_OFF;
		}
	}

	public static List<String> getColumnNames(int upVersion, int downVersion, String tableName, DbUtils.AddSuffixes addSuffix) {
		return DbUtils.getUpgradeStatements(upVersion, downVersion, tableName, SaveableField.values(), addSuffix);
	}

	public static String getColumnNames(DbUtils.AddSuffixes addSuffix) {
		return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffix);
	}

	private Object getFieldValue(DbField field) {
		SaveableField f = (SaveableField) field;
		if (f == SaveableField.SCREEN_ON) {
			return screenOn;
		} else if (f == SaveableField.SCREEN_LOCKED) {
			return screenLocked;
		}else {
			return null;
		}
	}

	/**
	 * Created on first call; setters on other results write into it afterwards.
	 */
	public static ScreenMeasurementResult getInstance() {
		if (instance == null) {
			instance = new ScreenMeasurementResult();
		}
		return instance;
	}
}
