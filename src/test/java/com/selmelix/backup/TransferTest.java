/*
 * Runs both phones in one Robolectric process, with the same resolver serving as old phone and
 * then as new. PhoneProvider is registered again between the two roles, so the new side starts
 * empty and can only hold what crossed the loopback connection. The main test seeds data, picks a
 * photo, starts the search screen, fakes a hotspot, opens the receive screen, sends, and checks
 * every kind of data and the photo. Two smaller tests cover ZipUtils: Chinese names surviving a
 * round trip, and refusal of an entry that escapes its folder.
 */
package com.selmelix.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selmelix.backup.storage.ZipUtils;
import com.selmelix.backup.stubs.PhoneProvider;
import com.solbeto.telegramgallery.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Old phone to new phone over loopback, each side from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void sendsEverythingToTheNewPhone() throws Exception {
        // the old phone: its data, one photo picked in the gallery, then the local backup
        Activity choose = Start.launch();
        ContentResolver resolver = choose.getContentResolver();
        MainActivityTest.seedPhone(resolver);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.jpg");
        byte[] photoBytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        // These exact bytes are compared later with the copy that arrives in DCIM/Camera.
        Files.write(photo.toPath(), photoBytes);
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        // The MediaStore row carries only the DATA path, which is what the gallery lists.
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);

        choose.findViewById(R.id.oldphone).performClick();
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.photoChoose).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick.intent).setup().get();
        // The picker's root is the content view's first child. Its child 0 is the list and child 1
        // the confirm button, so the next lines tick row 0 and then confirm.
        ViewGroup picker = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) picker.getChildAt(0)).performItemClick(null, 0, 0);
        picker.getChildAt(1).performClick();
        // The gallery and the backup screen are built separately, so the gallery's result intent
        // is handed back by hand under the original request intent.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        main.findViewById(R.id.localbackup).performClick();
        Intent toSearch = shadowOf(main).getNextStartedActivity();

        // the new phone is empty, a contact once on it deleted; its hotspot gateway is this machine
        PhoneProvider.register();
        // The resolver now reaches empty providers. Inserting and deleting one raw contact moves
        // the next _id to 2, since AUTOINCREMENT never reuses an id. The checks below therefore
        // find contacts through the raw_contact_id on their data rows, not through fixed ids.
        Uri rawContacts = Uri.parse("content://com.android.contacts/raw_contacts");
        ContentValues deleted = new ContentValues();
        deleted.put("contact_id", 1);
        resolver.insert(rawContacts, deleted);
        resolver.delete(rawContacts, null, null);
        WifiManager wifi = (WifiManager) choose.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = "Pixel 9NiceBackUp";
        shadowOf(wifi).setScanResults(Collections.singletonList(hotspot));

        // The search screen starts scanning before any receive screen exists. waitFor runs the
        // main looper until the button shows the first expected status.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
        Button confirm = search.findViewById(R.id.confirmCancel);
        waitFor(confirm, "已连接wifi");

        choose.findViewById(R.id.newphone).performClick();
        Activity receive = Robolectric.buildActivity(NewreceiveActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        // By the time the receive screen is set up, a network has been configured for the scanned
        // hotspot. WifiConfiguration keeps an SSID wrapped in double quotes.
        assertEquals("\"Pixel 9NiceBackUp\"", wifi.getConfiguredNetworks().get(0).SSID);
        waitFor(confirm, "确认发送");
        confirm.performClick();
        // Waiting on the receiver's status also runs the main looper, which lets the sender's
        // toast be shown before it is checked.
        waitFor((TextView) receive.findViewById(R.id.status), "恢复完成");
        assertTrue(ShadowToast.showedToast("备份完成"));

        // Exactly two raw contacts exist, and each name's data row below points at one of them.
        assertEquals(2, count(resolver, rawContacts, null));
        for (String name : new String[]{"张三", "李四"}) {
            Cursor row = resolver.query(Uri.parse("content://com.android.contacts/data"), null, "data1 = ?", new String[]{name}, null);
            assertTrue(row.moveToFirst());
            assertEquals(1, count(resolver, rawContacts, "_id = ?", row.getString(row.getColumnIndex("raw_contact_id"))));
            row.close();
        }
        assertEquals(1, count(resolver, Uri.parse("content://com.android.contacts/data"), "data1 = ?", "13800000001"));
        assertEquals(1, count(resolver, CallLog.Calls.CONTENT_URI, "number = ? AND duration = ?", "13800000001", "65"));
        assertEquals(2, count(resolver, Uri.parse("content://sms"), "address = ?", "13900000002"));
        assertEquals(1, count(resolver, CalendarContract.Events.CONTENT_URI, "title = ?", "搬家"));
        File arrived = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/trip.jpg");
        assertArrayEquals(photoBytes, Files.readAllBytes(arrived.toPath()));

        // a second tap zips each file once again
        confirm.performClick();
        assertEquals(5, new ZipFile(new File(search.getFilesDir(), "backup/zip.zip")).size());
    }

    @Test
    public void zipAndUnzipKeepChineseNames() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File photo = new File(dir, "全家福.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2});
        File zip = new File(dir, "zip.zip");
        ZipUtils.zip(Collections.singletonList(photo), zip, "这是备份压缩文件");
        ZipUtils.unzip(zip, new File(dir, "backup").getAbsolutePath(), new Handler(Looper.getMainLooper()));
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        assertArrayEquals(new String[]{"全家福.jpg"}, camera.list());
    }

    @Test
    public void unzipRefusesAnEntryThatLeavesItsFolder() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File zip = new File(dir, "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The ../ prefix would resolve to files/evil.xml, one level above the files/backup target.
        out.putNextEntry(new ZipEntry("../evil.xml"));
        out.write(1);
        out.close();
        try {
            ZipUtils.unzip(zip, new File(dir, "backup").getAbsolutePath(), new Handler(Looper.getMainLooper()));
            // fail throws AssertionError, which the IOException catch does not take, so the test
            // fails if unzip returns normally.
            fail();
        } catch (IOException expected) {
            // An IOException alone is not enough: nothing may have been written outside the target
            // before it was thrown.
            assertFalse(new File(dir, "evil.xml").exists());
        }
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), running the main looper each round so work
     * posted from background threads reaches the view. On timeout, the last assertEquals reports
     * the text the view last showed.
     */
    private static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 300 && !text.contentEquals(view.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(text, view.getText().toString());
    }

    /**
     * A null selection counts every row. The cursor is closed before the count is returned.
     */
    private static int count(ContentResolver resolver, Uri uri, String selection, String... args) {
        Cursor cursor = resolver.query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
