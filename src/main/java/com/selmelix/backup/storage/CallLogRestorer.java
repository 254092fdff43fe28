package com.selmelix.backup.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import com.selmelix.backup.model.SmsMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Backup and restore of SMS messages (despite the class name).
 * File: <filesDir>/backup/message.xml
 */
public class CallLogRestorer {
	private static final Uri SMS_URI = Uri.parse("content://sms");

	private Context context;

	public CallLogRestorer(Context context) {
		// Only stored: MainActivity creates this before its onCreate, when the context is not yet usable.
		this.context = context;
	}

	public List<SmsMessage> getMessages() {
		// A failed or null query gives the messages read so far, usually none.
		List<SmsMessage> messages = new ArrayList<SmsMessage>();
		Cursor cursor = null;
		try {
			String[] projection = { "_id", "type", "address", "body", "date" };
			cursor = context.getContentResolver().query(SMS_URI, projection, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					String body = cursor.getString(cursor.getColumnIndex("body"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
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
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/message.xml");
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
			xmlSerializer.startTag(null, "messages");

			List<SmsMessage> messages = getMessages();
			writeField(xmlSerializer, "count", "" + messages.size());
			for (SmsMessage message : messages) {
				xmlSerializer.startTag(null, "message");
				// The id is kept for reference only; import lets the provider assign a new one.
				writeField(xmlSerializer, "id", "" + message.getId());
				writeField(xmlSerializer, "type", "" + message.getType());
				writeField(xmlSerializer, "address", message.getAddress());
				writeField(xmlSerializer, "body", message.getBody());
				writeField(xmlSerializer, "date", message.getDate());
				xmlSerializer.endTag(null, "message");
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

	// A null value gets no element, so import leaves the column unset instead of storing the text
	// "null".
	private void writeField(XmlSerializer xmlSerializer, String name, String value) throws IOException {
		if (value != null) {
			xmlSerializer.startTag(null, name);
			xmlSerializer.text(value);
			xmlSerializer.endTag(null, name);
		}
	}

	public void importMessages() {
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/message.xml");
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
					// The count and id elements match none of these and are skipped.
					String tag = parser.getName();
					if ("message".equals(tag)) {
						values = new ContentValues();
					} else if ("type".equals(tag)) {
						values.put("type", Integer.parseInt(parser.nextText()));
					} else if ("address".equals(tag)) {
						values.put("address", parser.nextText());
					} else if ("body".equals(tag)) {
						values.put("body", parser.nextText());
					} else if ("date".equals(tag)) {
						values.put("date", Long.parseLong(parser.nextText()));
					}
				} else if (type == XmlPullParser.END_TAG && "message".equals(parser.getName())) {
					resolver.insert(SMS_URI, values);
					values = null;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			// Parse, number and provider errors stop the import; messages already inserted stay.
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
