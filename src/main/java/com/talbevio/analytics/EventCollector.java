/*
 * Records app events by inserting one row into a local SQLite table on each saveEvent call. Each
 * row holds the current time plus the event's type, package and click source as text. The helper
 * is created on the first call and shared after that.
 */
package com.talbevio.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Keeps the app's own events in its database "events", table events (one row an event). */
public class EventCollector {

	public enum EventType {
		THEME_INSTALLATION, THEME_ACTIVATION, AD_CLICK, APP_INSTALL, APP_OPEN
	}

	private static SQLiteOpenHelper sHelper;

	public static synchronized void saveEvent(Context c, EventDetails details) {
		// Built once, under the class lock, from the application context, so the helper does not
		// hold on to the caller's activity.
		if (sHelper == null)
			sHelper = new SQLiteOpenHelper(c.getApplicationContext(), "events", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, type TEXT, package TEXT, source TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		ContentValues row = new ContentValues();
		row.put("time", System.currentTimeMillis());
		// Enums are stored by name() and null fields as SQL NULL; for example, an AD_CLICK from
		// PROMO_WIDGET stores "AD_CLICK" and "PROMO_WIDGET".
		row.put("type", details.eventType == null ? null : details.eventType.name());
		row.put("package", details.packageName);
		row.put("source", details.clickSource == null ? null : details.clickSource.name());
		// Runs on the calling thread, and the first call also creates the database file.
		sHelper.getWritableDatabase().insert("events", null, row);
	}
}
