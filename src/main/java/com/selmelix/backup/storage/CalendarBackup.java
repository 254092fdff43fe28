/*
 * Reads calendar events from the calendar provider into maps keyed by column name. exportToXml
 * writes them to calendar.xml through XmlRecords, and importCalendarEvents reads that file back
 * into the provider. COLUMNS drives both directions: it is the query projection and the set of map
 * keys, so it also sets the element names that insertAll turns back into ContentValues keys for
 * Events.CONTENT_URI.
 */
package com.selmelix.backup.storage;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Backup and restore of calendar events.
 * File: <filesDir>/backup/calendar.xml, with one child element per column, named after the column.
 */
public class CalendarBackup {
	/**
	 * Event ids are not listed, so the provider assigns new ones on import, while CALENDAR_ID is
	 * restored as it was on the source device.
	 */
	private static final String[] COLUMNS = {
			CalendarContract.Events.CALENDAR_ID,
			CalendarContract.Events.TITLE,
			CalendarContract.Events.DESCRIPTION,
			CalendarContract.Events.EVENT_LOCATION,
			CalendarContract.Events.DTSTART,
			CalendarContract.Events.DTEND,
			CalendarContract.Events.EVENT_TIMEZONE
	};

	private Context context;

	public CalendarBackup(Context context) {
		// Only stored: MainActivity creates this before its onCreate, when the context is not yet usable.
		this.context = context;
	}

	public List<HashMap<String, String>> getCalendarEvents() {
		// One map per event, keyed by column name. Null columns are left out of the map.
		// A failed or null query gives the events read so far, usually none.
		List<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, COLUMNS, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					HashMap<String, String> event = new HashMap<String, String>();
					for (String column : COLUMNS) {
						String value = cursor.getString(cursor.getColumnIndex(column));
						if (value != null) {
							event.put(column, value);
						}
					}
					events.add(event);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return events;
	}

	public File exportToXml() {
		// A HashMap gives no fixed field order inside an event, which is harmless because
		// insertAll reads each child by its element name.
		return XmlRecords.write(context, "calendar.xml", "events", "event", getCalendarEvents());
	}

	public void importCalendarEvents() {
		XmlRecords.insertAll(context, "calendar.xml", "event", CalendarContract.Events.CONTENT_URI);
	}
}
