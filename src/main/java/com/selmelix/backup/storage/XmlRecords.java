/*
 * Writes and reads the record-per-element backup files used by CalendarBackup, CallLogBackup and
 * SmsBackup. write serializes a list of field maps under a root element, after a count element.
 * insertAll streams the same file with a pull parser and turns each record element into one
 * ContentValues for one provider insert. Both build the path from the application files folder
 * plus backup/ and the file name, so export and import must use the same name. insertAll matches
 * only the record element name; the root name and the count are written but never read back.
 */
package com.selmelix.backup.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The form of the backup files beside contacts.xml: a root element, a count, then one element per
 * record holding a child element per provider column. A null value gets no element, so import
 * never stores the text "null".
 */
class XmlRecords {

	static File write(Context context, String fileName, String root, String record, List<? extends Map<String, String>> records) {
		// Recreated on every export, as in ContactsBackup.exportContacts.
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/" + fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(fos, "utf-8");
			xmlSerializer.startDocument("utf-8", true);
			xmlSerializer.startTag(null, root);
			xmlSerializer.startTag(null, "count");
			// The count is the number of records, for example <count>2</count> for two contacts.
			xmlSerializer.text("" + records.size());
			xmlSerializer.endTag(null, "count");
			for (Map<String, String> fields : records) {
				xmlSerializer.startTag(null, record);
				// Fields appear in the map's iteration order, which is insertion order for the
				// LinkedHashMaps the callers build.
				for (Map.Entry<String, String> field : fields.entrySet()) {
					if (field.getValue() != null) {
						xmlSerializer.startTag(null, field.getKey());
						xmlSerializer.text(field.getValue());
						xmlSerializer.endTag(null, field.getKey());
					}
				}
				xmlSerializer.endTag(null, record);
			}
			// Closes the still-open root tag and flushes.
			xmlSerializer.endDocument();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Inserts each record of the file into uri. Without the file nothing is imported; a parse or
	 * provider error stops the import, and the records already inserted stay.
	 */
	static void insertAll(Context context, String fileName, String record, Uri uri) {
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/" + fileName);
		if (!file.exists()) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		XmlPullParser parser = Xml.newPullParser();
		// values stays null outside a record, so elements such as count are not collected.
		ContentValues values = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			parser.setInput(fis, "utf-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					// The count element stands outside any record and is skipped.
					if (record.equals(parser.getName())) {
						values = new ContentValues();
					} else if (values != null) {
						// nextText moves the parser onto the field's end tag, so the loop's next()
						// skips past it. Example: <call><number>1380</number></call> creates
						// values at call, stores number=1380, then inserts at the closing call
						// tag.
						values.put(parser.getName(), parser.nextText());
					}
				} else if (type == XmlPullParser.END_TAG && record.equals(parser.getName())) {
					// Each record is inserted as soon as its closing tag is read; there is no
					// batch, so earlier rows stay if a later one fails.
					resolver.insert(uri, values);
					values = null;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
}
