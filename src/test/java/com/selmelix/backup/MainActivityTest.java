/*
 * Drives MainActivity, the old phone's backup screen, against provider data seeded by seedPhone.
 * One test checks that the per-type counts read "none or not permitted" on an empty phone and show
 * the right numbers after seeding. The other runs a local backup with the call-log box unticked.
 * It checks that the stale callInfo.xml is deleted, that the ticked types are written under
 * filesDir/backup, and that SearchActivity starts with a photosPath extra.
 */
package com.selmelix.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** What the old phone holds: two contacts, a call, two messages and an event. */
    static void seedPhone(ContentResolver resolver) {
        // Each row gives a contact id, a display name and a number, written as one phone-data row
        // per person.
        for (String[] person : new String[][]{{"1", "张三", "13800000001"}, {"2", "李四", "13900000002"}}) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, person[0]);
            values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, person[1]);
            // sort_key is given as the name itself, so the two contacts sort by name.
            values.put("sort_key", person[1]);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, person[2]);
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.CACHED_NAME, "张三");
        call.put(CallLog.Calls.NUMBER, "13800000001");
        // Times are millisecond timestamps; the call date and the message dates differ only so
        // that the seeded rows are distinct.
        call.put(CallLog.Calls.DATE, 1700000000000L);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        call.put(CallLog.Calls.DURATION, 65);
        resolver.insert(CallLog.Calls.CONTENT_URI, call);
        for (String body : new String[]{"晚上见", "收到"}) {
            ContentValues sms = new ContentValues();
            sms.put("address", "13900000002");
            sms.put("body", body);
            sms.put("date", 1700000100000L);
            sms.put("type", 1);
            resolver.insert(Uri.parse("content://sms"), sms);
        }
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, 1);
        event.put(CalendarContract.Events.TITLE, "搬家");
        event.put(CalendarContract.Events.DTSTART, 1700000200000L);
        event.put(CalendarContract.Events.DTEND, 1700003800000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");
        // Only the columns that CalendarBackup reads are filled, apart from description and
        // location, which it then leaves out of the map.
        resolver.insert(CalendarContract.Events.CONTENT_URI, event);
    }

    /** The backup screen as ChooseActivity's oldphone button opens it, on an empty or a full phone. */
    static Activity openBackupScreen(boolean seeded) throws Exception {
        Activity choose = Start.launch();
        if (seeded) {
            seedPhone(choose.getContentResolver());
        }
        choose.findViewById(R.id.oldphone).performClick();
        // The intent the oldphone button recorded is reused so that MainActivity starts exactly as
        // the button would start it.
        Intent intent = shadowOf(choose).getNextStartedActivity();
        // setup drives the activity through create, start and resume before the screen is
        // inspected.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void countsWhatThePhoneHolds() throws Exception {
        Activity empty = openBackupScreen(false);
        assertEquals("无联系人或未被授权", text(empty, R.id.says1));
        assertEquals("无通话记录或未被授权", text(empty, R.id.says2));
        assertEquals("无短信记录或未被授权", text(empty, R.id.says3));
        assertEquals("无日程事件或未被授权", text(empty, R.id.says5));

        seedPhone(empty.getContentResolver());
        // The counts are checked on a newly built activity, so the seeded rows are read during its
        // own setup.
        Activity full = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("2位联系人", text(full, R.id.says1));
        assertEquals("1条通话记录", text(full, R.id.says2));
        assertEquals("2条短信记录", text(full, R.id.says3));
        assertEquals("1条日程事件", text(full, R.id.says5));
    }

    @Test
    public void localBackupWritesTickedAndDeletesUnticked() throws Exception {
        Activity main = openBackupScreen(true);
        File backup = new File(main.getFilesDir(), "backup");
        backup.mkdirs();
        File callInfo = new File(backup, "callInfo.xml");
        // A stale callInfo.xml is placed beforehand so that the test can see an unticked type's
        // file being removed.
        Files.write(callInfo.toPath(), "<calllogs/>".getBytes(StandardCharsets.UTF_8));

        ((CheckBox) main.findViewById(R.id.isBackUp2)).setChecked(false);
        main.findViewById(R.id.localbackup).performClick();

        assertFalse(callInfo.exists());
        String contacts = read(new File(backup, "contacts.xml"));
        // Two seeded contacts must produce <count>2</count> and include both the first name and
        // the second number.
        assertTrue(contacts.contains("张三") && contacts.contains("13900000002") && contacts.contains("<count>2</count>"));
        String messages = read(new File(backup, "message.xml"));
        assertTrue(messages.contains("晚上见") && messages.contains("收到"));
        assertTrue(read(new File(backup, "calendar.xml")).contains("搬家"));
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.hasExtra("photosPath"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
