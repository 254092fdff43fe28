package com.selmelix.backup.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Backup and restore of calendar events.
 * File: <filesDir>/backup/calendar.xml, with one child element per column, named after the column.
 */
public class CalendarBackup {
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
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/calendar.xml");
		file.getParentFile().mkdirs();
		// Recreated on every export, as in ContactsBackup.exportContacts.
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(fos, "utf-8");
			xmlSerializer.startDocument("utf-8", true);
			xmlSerializer.startTag(null, "events");

			List<HashMap<String, String>> events = getCalendarEvents();
			xmlSerializer.startTag(null, "count");
			xmlSerializer.text("" + events.size());
			xmlSerializer.endTag(null, "count");
			for (HashMap<String, String> event : events) {
				xmlSerializer.startTag(null, "event");
				for (String column : COLUMNS) {
					// A column missing from the map (null in the provider) gets no element, so
					// import never stores the text "null".
					String value = event.get(column);
					if (value != null) {
						xmlSerializer.startTag(null, column);
						xmlSerializer.text(value);
						xmlSerializer.endTag(null, column);
					}
				}
				xmlSerializer.endTag(null, "event");
			}

			// Closes the still-open root tag and flushes.
			xmlSerializer.endDocument();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	public void importCalendarEvents() {
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/calendar.xml");
		// Without a backup file, nothing is imported.
		if (!file.exists()) {
			return;
		}
		List<String> columns = Arrays.asList(COLUMNS);
		ContentResolver resolver = context.getContentResolver();
		XmlPullParser parser = Xml.newPullParser();
		ContentValues values = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			parser.setInput(fis, "utf-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					// The count element is not a column and is skipped.
					String tag = parser.getName();
					if ("event".equals(tag)) {
						values = new ContentValues();
					} else if (CalendarContract.Events.CALENDAR_ID.equals(tag)
							|| CalendarContract.Events.DTSTART.equals(tag)
							|| CalendarContract.Events.DTEND.equals(tag)) {
						values.put(tag, Long.parseLong(parser.nextText()));
					} else if (columns.contains(tag)) {
						values.put(tag, parser.nextText());
					}
				} else if (type == XmlPullParser.END_TAG && "event".equals(parser.getName())) {
					// The provider rejects some events (e.g. recurring ones, which have no DTEND);
					// such an event is skipped and the rest are still imported.
					try {
						resolver.insert(CalendarContract.Events.CONTENT_URI, values);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					values = null;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			// Parse, number and other provider errors stop the import; events already inserted stay.
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
