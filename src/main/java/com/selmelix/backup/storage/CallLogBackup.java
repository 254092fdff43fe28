/*
 * Reads the call log into CallLog2 objects. exportToXml flattens each one into a map keyed by
 * CallLog.Calls column names and writes callInfo.xml through XmlRecords. importCallLogs inserts
 * each saved call back into CallLog.Calls, so the map keys must stay valid column names for the
 * import to work.
 */
package com.selmelix.backup.storage;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.selmelix.backup.model.CallLog2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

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
			// Projects only the five columns read below; no sort order is given, so the order is
			// whatever the provider returns.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
					long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
					int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
					int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
					// The date is kept as the decimal string of its milliseconds, for example
					// 1700000000000, which is written into the XML unchanged.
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
		List<LinkedHashMap<String, String>> records = new ArrayList<LinkedHashMap<String, String>>();
		for (CallLog2 callLog : getCallLogs()) {
			LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
			// A LinkedHashMap keeps these fields in this order in the XML. A null name or number
			// is dropped by XmlRecords.write, so it is absent after import rather than the text
			// "null".
			fields.put(CallLog.Calls.CACHED_NAME, callLog.getName());
			fields.put(CallLog.Calls.NUMBER, callLog.getNumber());
			fields.put(CallLog.Calls.DATE, callLog.getDate());
			// Type and duration become strings because every value in the XML is text; on import
			// they go back into ContentValues as strings.
			fields.put(CallLog.Calls.TYPE, "" + callLog.getType());
			fields.put(CallLog.Calls.DURATION, "" + callLog.getDuration());
			records.add(fields);
		}
		return XmlRecords.write(context, "callInfo.xml", "calllogs", "call", records);
	}

	public void importCallLogs() {
		XmlRecords.insertAll(context, "callInfo.xml", "call", CallLog.Calls.CONTENT_URI);
	}
}
