/*
 * Builds one map per contact, with keys name and phone, in the order ContactsBackup.loadContacts
 * returns them; each call creates a new ContactsBackup.
 */
package com.selmelix.backup.storage;

import android.content.Context;

import com.selmelix.backup.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contacts as name/phone maps, for the counts shown in MainActivity.
 */
public class ContactReader {

	public List<HashMap<String, String>> getContacts(Context context) {
		List<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
		for (Contact contact : new ContactsBackup(context).loadContacts()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", contact.getName());
			map.put("phone", contact.getPhone());
			contacts.add(map);
		}
		return contacts;
	}
}
