package com.selmelix.backup.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Xml;

import com.selmelix.backup.model.CallLog2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Backup and restore of the call log.
 * File: <filesDir>/backup/callInfo.xml
 */
public class CallLogBackup {
	private Context context;

	public CallLogBackup(Context context) {
		// Only stored: MainActivity creates this before its onCreate, when the context is not yet usable.
		this.context = context;
	}

	public List<CallLog2> getCallLogs() {
		// A failed or null query gives the calls read so far, usually none.
		List<CallLog2> callLogs = new ArrayList<CallLog2>();
		Cursor cursor = null;
		try {
			String[] projection = {
					CallLog.Calls.CACHED_NAME,
					CallLog.Calls.NUMBER,
					CallLog.Calls.DATE,
					CallLog.Calls.TYPE,
					CallLog.Calls.DURATION
			};
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
					long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
					int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
					int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
					callLogs.add(new CallLog2(name, number, String.valueOf(date), type, duration));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return callLogs;
	}

	public File exportToXml() {
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/callInfo.xml");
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
			xmlSerializer.startTag(null, "calllogs");

			List<CallLog2> callLogs = getCallLogs();
			writeField(xmlSerializer, "count", "" + callLogs.size());
			for (CallLog2 callLog : callLogs) {
				xmlSerializer.startTag(null, "call");
				writeField(xmlSerializer, "name", callLog.getName());
				writeField(xmlSerializer, "number", callLog.getNumber());
				writeField(xmlSerializer, "date", callLog.getDate());
				writeField(xmlSerializer, "type", "" + callLog.getType());
				writeField(xmlSerializer, "duration", "" + callLog.getDuration());
				xmlSerializer.endTag(null, "call");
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

	// A null value (e.g. an unknown caller's name) gets no element, so import leaves the column
	// unset instead of storing the text "null".
	private void writeField(XmlSerializer xmlSerializer, String name, String value) throws IOException {
		if (value != null) {
			xmlSerializer.startTag(null, name);
			xmlSerializer.text(value);
			xmlSerializer.endTag(null, name);
		}
	}

	public void importCallLogs() {
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/callInfo.xml");
		// Without a backup file, nothing is imported.
		if (!file.exists()) {
			return;
		}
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
					// The count element matches none of these and is skipped.
					String tag = parser.getName();
					if ("call".equals(tag)) {
						values = new ContentValues();
					} else if ("name".equals(tag)) {
						values.put(CallLog.Calls.CACHED_NAME, parser.nextText());
					} else if ("number".equals(tag)) {
						values.put(CallLog.Calls.NUMBER, parser.nextText());
					} else if ("date".equals(tag)) {
						values.put(CallLog.Calls.DATE, Long.parseLong(parser.nextText()));
					} else if ("type".equals(tag)) {
						values.put(CallLog.Calls.TYPE, Integer.parseInt(parser.nextText()));
					} else if ("duration".equals(tag)) {
						values.put(CallLog.Calls.DURATION, Long.parseLong(parser.nextText()));
					}
				} else if (type == XmlPullParser.END_TAG && "call".equals(parser.getName())) {
					resolver.insert(CallLog.Calls.CONTENT_URI, values);
					values = null;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			// Parse, number and provider errors stop the import; calls already inserted stay.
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
