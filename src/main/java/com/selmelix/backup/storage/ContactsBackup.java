/*
 * Reads phone-number rows from the contacts provider, writes them to backup/contacts.xml under the
 * app's files directory, and reads that file back as new contacts. exportContacts calls
 * loadContacts and serializes a contacts root holding a count element and one person element per
 * contact, each with name, phone and email children. importContacts pull-parses the same layout
 * and, at each closing person tag, calls insertContact to add one raw contact plus its name, phone
 * and email data rows. The fis field holds the stream that importContacts opens, and its finally
 * block closes it.
 */
package com.selmelix.backup.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Xml;

import com.selmelix.backup.model.Contact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * @函数功能:联系人数据的备份和恢复
 */
public class ContactsBackup {
	/**
	 * Supplies the content resolver for queries and inserts, and the files directory for the XML
	 * path.
	 */
	private Context context ;
	/**
	 * Set only by importContacts.
	 */
	private FileInputStream fis;

	public ContactsBackup(Context context) {
		this.context = context;
	}
	/**
	 * 实现的功能 ：读取联系人的方法
	 */
	public List<Contact> loadContacts(){
		List<Contact> contacts = new  ArrayList<Contact>();

		// 读取通讯录的全部联系人
		try {
			// The Phone content URI returns one row per phone number, so a contact with two
			// numbers becomes two Contact entries with the same name.
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			// sort_key is requested so that it can serve as the sort order passed to the query
			// below.
			String[] projection = { 
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
					"sort_key",  
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,  
					ContactsContract.CommonDataKinds.Phone.NUMBER 
			};
			//查询得到一个 cursor 的结果集
			Cursor cursor = context.getContentResolver().query(uri, projection, 
					null, //两个参数决定查询结果
					null, 
					"sort_key"); //结果集的顺序的

			// If the query returns null, this call throws; the catch below then returns whatever
			// list has been built, here an empty one.
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				// 取得联系人名字

				//通过别名得到的索引
				int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

				String name = cursor.getString(index);
				String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				contact.setName(name);
				contact.setPhone(number);
				// The phone query carries no email, so every exported person gets an empty email
				// element.
				contact.setEmail("");
				// Rows without a display name are dropped; a null number is kept and is later
				// written as the text "null".
				if(name!=null){
					contacts.add(contact);
				}
			}
			cursor.close();
		} catch (Exception e) {
			// Any failure during the walk leaves the contacts read so far in the returned list.
			e.printStackTrace();
		}
		// Logs the count, then each name directly followed by its number.
		Log.d("AAA", "---"+contacts.size());
		for(int i=0;i<contacts.size();i++){
			Log.d("AAA", "---"+contacts.get(i).getName()+contacts.get(i).getPhone());
		}
		
		return  contacts;
	}
	/**
	 * 实现的功能 ：导出的功能
	 * 路径：/backup/contacts.xml
	 */
	public  File exportContacts(){
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/contacts.xml");
		
		// An existing backup is deleted and recreated, so each export starts from an empty file.
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(file);
			XmlSerializer xmlSerializer=Xml.newSerializer();//序列化器 打到xml文件中
			xmlSerializer.setOutput(fos, "utf-8");
			// The second argument writes standalone="yes" into the XML declaration.
			xmlSerializer.startDocument("utf-8", true);
			xmlSerializer.startTag(null, "contacts");
			
			// The count element is written before any person, so a reader sees the total first;
			// import ignores it.
			List<Contact> contacts=loadContacts();

			xmlSerializer.startTag(null, "count");
			xmlSerializer.text(""+contacts.size());
			xmlSerializer.endTag(null, "count");

			for(Contact cont : contacts){
				xmlSerializer.startTag(null, "person");

				xmlSerializer.startTag(null, "name");
				// Null fields become the literal text "null", which import reads back as the
				// string "null", not as null.
				if(cont.getName() ==null){
					xmlSerializer.text("null");
				}else{
					xmlSerializer.text(cont.getName());
				}
				xmlSerializer.endTag(null, "name");


				xmlSerializer.startTag(null, "phone");
				if(cont.getPhone() == null ){
					xmlSerializer.text("null");
				}else{
					xmlSerializer.text(cont.getPhone());
				}

				xmlSerializer.endTag(null, "phone");

				xmlSerializer.startTag(null, "email");
				if(cont.getEmail() == null ){
					xmlSerializer.text("null");
				}else{
					xmlSerializer.text(cont.getEmail());
				}
				
				xmlSerializer.endTag(null, "email");
				xmlSerializer.endTag(null, "person");
			}

			// endDocument closes the still-open contacts root tag and flushes the output before
			// the stream is closed.
			xmlSerializer.endDocument();
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// The File is returned even when writing failed and only the error was printed.
		return file;
	}
	/**
	 * Does nothing if no backup file exists. A person start tag allocates fresh values, the child
	 * tags fill it, and the person end tag inserts it.
	 */
	public void importContacts() {
		File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath()+"/backup/contacts.xml");
		if(file.exists()){
			XmlPullParser parser=Xml.newPullParser();
			ContentValues values = null;//通过 ContentValues存储值 k-v
			try {
				fis= new FileInputStream(file);
				parser.setInput(fis, "utf-8");
				int type=parser.getEventType();
				while(type!=XmlPullParser.END_DOCUMENT){
					switch (type) {
					case XmlPullParser.START_TAG:
						// The count is skipped; the number of inserts equals the number of person
						// elements.
						if("count".equals(parser.getName())){

						}else if ("person".equals(parser.getName())) {
							values=new ContentValues();//每次创建一个新的values
						}else if("name".equals(parser.getName())){
							// nextText returns the element's text and leaves the parser on its
							// END_TAG, so those end tags never reach the switch.
							values.put("name", parser.nextText());//key-value
						}else if("phone".equals(parser.getName())){
							values.put("phone", parser.nextText());//key-value
						}else if("email".equals(parser.getName())){
							values.put("email", parser.nextText());//key-value
						}
						break;
					case XmlPullParser.END_TAG:
						if("person".equals(parser.getName())){
							//将存储的values存储到数据库里
							ContentResolver resolver=context.getContentResolver();
							// The CONTACT_ID given to the new raw contact is the last row's _ID plus
							// 1, or 1 when the table is empty. For example, last _ID 41 gives 42.
							Cursor cursor=resolver.query(Uri.parse( "content://com.android.contacts/raw_contacts"),new String[]{ContactsContract.RawContacts._ID}, null, null, null);
							int contact_id = 1;
							if(cursor.moveToLast()){
								contact_id = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID)) + 1;
							}
							cursor.close();
							// This runs on the caller's thread together with the 200 ms pause that
							// follows, so importing 50 persons blocks that thread for at least 10
							// seconds.
							insertContact(contact_id,resolver,values);
							//每次插入后间隔200毫秒
							SystemClock.sleep(200);
							// Cleared until the next person start tag creates a new map.
							values=null;
						}
						break;
					}
					type=parser.next();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit from the try, including parse errors partway through the
				// file.
				if (fis != null) {
					try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
	}
	/**
	 * The contact_id argument is written only into the raw contact's CONTACT_ID column. A key
	 * missing from values yields a null DATA1.
	 */
	public void insertContact(int contact_id,ContentResolver resolver, ContentValues values) {
		// Inserts one raw contact, then name, phone and email data rows that all use the _ID of
		// that inserted raw contact, read from the returned Uri, as RAW_CONTACT_ID.
		ContentValues contactContentValues = new ContentValues();
		contactContentValues.put(ContactsContract.RawContacts.CONTACT_ID, contact_id);
		// parseId takes the numeric last path segment of the returned Uri, which becomes the
		// RAW_CONTACT_ID for the data rows.
		contact_id = (int) ContentUris.parseId(resolver.insert(Uri.parse( "content://com.android.contacts/raw_contacts"), contactContentValues));
		// The same ContentValues is reused, so each insert is followed by a clear to keep columns
		// from leaking into the next row.
		contactContentValues.clear();
		//names values
		contactContentValues.put(ContactsContract.Data.RAW_CONTACT_ID,contact_id);

		// For the StructuredName, Phone and Email kinds, DATA1 is the display name, the number and
		// the address respectively.
		contactContentValues.put(ContactsContract.Data.DATA1, (String) values.get("name"));
		contactContentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		resolver.insert(Uri.parse("content://com.android.contacts/data"), contactContentValues);
		contactContentValues.clear();

		//number values
		contactContentValues.put(ContactsContract.Data.RAW_CONTACT_ID,contact_id);
		contactContentValues.put(ContactsContract.Data.DATA1, (String) values.get("phone"));
		contactContentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		resolver.insert(Uri.parse("content://com.android.contacts/data"), contactContentValues);
		contactContentValues.clear();

		//email values
		contactContentValues.put(ContactsContract.Data.RAW_CONTACT_ID,contact_id);
		// After an export-import round trip this is the empty string, so an empty email row is
		// inserted.
		contactContentValues.put(ContactsContract.Data.DATA1, (String) values.get("email"));
		contactContentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		resolver.insert(Uri.parse("content://com.android.contacts/data"), contactContentValues);

		Log.i("hehe", "通讯录成功");
	}


	
}
