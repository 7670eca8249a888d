/*
 * Carries one public IP result and mirrors every IP it receives into a lazily created shared
 * instance, so getInstance reflects the most recent address set through any result. Only the
 * PUBLIC_IP column is persisted, through the same walk over SaveableField that both saveTo
 * overloads use, the second adding the session point's abbreviation to the column name. getEvent
 * always returns EMPTY, so this result never yields a schedule event.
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

public class PublicIpMeasurementResult implements Saveable, SessionSaveable {
	private static PublicIpMeasurementResult instance;

	private String ipCandidate;
	private String publicIp;

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
		// Writes through to the shared instance as well; when this object is the instance itself,
		// both writes hit the same field.
		getInstance().publicIp = publicIp;
	}

	public void setIpCandidate(String ipCandidate) {
		// Stored on this object only; the shared instance keeps its own value.
		this.ipCandidate = ipCandidate;
	}

	public enum SaveableField implements DbField {
		PUBLIC_IP(3006000, String.class);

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
		// Any other constant falls through to null.
		if (f == SaveableField.PUBLIC_IP)
			return publicIp;
		else return null;
	}

	public static PublicIpMeasurementResult getInstance() {
		if (instance == null) {
			instance = new PublicIpMeasurementResult();
		}
		return instance;
	}
}
