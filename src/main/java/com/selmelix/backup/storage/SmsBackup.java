package com.selmelix.backup.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmelix.backup.model.SmsMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Backup and restore of SMS messages.
 * File: <filesDir>/backup/message.xml
 */
public class SmsBackup {
	/**
	 * The root SMS URI covers every folder, so inbox, sent and other messages are all read, and
	 * the type column keeps them apart.
	 */
	private static final Uri SMS_URI = Uri.parse("content://sms");

	private Context context;

	public SmsBackup(Context context) {
		// Only stored: MainActivity creates this before its onCreate, when the context is not yet usable.
		this.context = context;
	}

	public List<SmsMessage> getMessages() {
		// A failed or null query gives the messages read so far, usually none.
		List<SmsMessage> messages = new ArrayList<SmsMessage>();
		Cursor cursor = null;
		try {
			// Columns are named by their literal provider names, and the same names become the XML
			// element names on export.
			String[] projection = { "_id", "type", "address", "body", "date" };
			cursor = context.getContentResolver().query(SMS_URI, projection, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					String body = cursor.getString(cursor.getColumnIndex("body"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					// The date is stored as the decimal string of its milliseconds.
					messages.add(new SmsMessage(id, type, address, body, String.valueOf(date)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	public File exportToXml() {
		// The id stays behind: the new phone's provider assigns its own.
		List<LinkedHashMap<String, String>> records = new ArrayList<LinkedHashMap<String, String>>();
		for (SmsMessage message : getMessages()) {
			LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
			// Type comes first in each record; a null address or body gets no element, per
			// XmlRecords.write.
			fields.put("type", "" + message.getType());
			fields.put("address", message.getAddress());
			fields.put("body", message.getBody());
			fields.put("date", message.getDate());
			records.add(fields);
		}
		return XmlRecords.write(context, "message.xml", "messages", "message", records);
	}

	public void importMessages() {
		// Insertion goes to the root SMS URI, where the saved type value decides which folder each
		// message lands in.
		XmlRecords.insertAll(context, "message.xml", "message", SMS_URI);
	}
}
