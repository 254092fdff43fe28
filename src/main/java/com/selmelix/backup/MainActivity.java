/*
 * Backup screen for the sending phone. On creation it queries contacts, call logs, SMS and
 * calendar events to show a count per category, and lets the user tick categories and pick photos.
 * Picked photo paths arrive in onActivityResult and are held in a field until the backup tap. That
 * tap calls each ticked category's export, deletes the matching file under files/backup for each
 * unticked one, and opens SearchActivity with the photo list. Every time the activity starts it
 * also tries to switch the Wi-Fi hotspot off through reflection.
 */
package com.selmelix.backup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmelix.backup.storage.CallLogBackup;
import com.selmelix.backup.storage.SmsBackup;
import com.selmelix.backup.storage.CalendarBackup;
import com.selmelix.backup.storage.ContactReader;
import com.selmelix.backup.storage.ContactsBackup;
import com.solbeto.telegramgallery.GalleryActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button backButton;
    private LinearLayout photoChooseLayout;
    private Button localBackupButton;
    private TextView contactCountText, callLogCountText, smsCountText, photoCountText, calendarCountText;
    private CheckBox contactCheckBox, callLogCheckBox, smsCheckBox, photoCheckBox, calendarCheckBox;
    /**
     * These helpers are built with this during field initialization, before onCreate runs; the
     * shown code only queries them later, from updateCounts and the click handler.
     */
    private CallLogBackup callLogBackup = new CallLogBackup(this);
    private SmsBackup smsBackup = new SmsBackup(this);
    private CalendarBackup calendarBackup = new CalendarBackup(this);
    /**
     * Filled by updateCounts in onCreate; the contacts branch of onClick reads its size, so it
     * must be set before any click.
     */
    private List<HashMap<String, String>> contactList;
    /**
     * Stays null until the gallery picker returns data, so ticking photos without picking any
     * passes a null list on.
     */
    private ArrayList<String> photosPaths;
    private WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        updateCounts();

        backButton.setOnClickListener(this);
        localBackupButton.setOnClickListener(this);
        photoChooseLayout.setOnClickListener(this);
    }

    /**
     * Each category shows a count when its query returns entries, otherwise a message saying there
     * is none or access was not granted. The call-log, SMS and calendar queries run twice when
     * non-empty, once for the check and once for the text.
     */
    private void updateCounts() {
        ContactReader contactRead = new ContactReader();
        contactList = contactRead.getContacts(this);
        if (contactList.size() <= 0) {
            contactCountText.setText("无联系人或未被授权");
        } else {
            contactCountText.setText(contactList.size() + "位联系人");
        }
        if (callLogBackup.getCallLogs().size() <= 0) {
            callLogCountText.setText("无通话记录或未被授权");
        } else {
            callLogCountText.setText(callLogBackup.getCallLogs().size() + "条通话记录");
        }
        if (smsBackup.getMessages().size() <= 0) {
            smsCountText.setText("无短信记录或未被授权");
        } else {
            smsCountText.setText(smsBackup.getMessages().size() + "条短信记录");
        }
        if (calendarBackup.getCalendarEvents().size() <= 0) {
            calendarCountText.setText("无日程事件或未被授权");
        } else {
            calendarCountText.setText(calendarBackup.getCalendarEvents().size() + "条日程事件");
        }
    }

    public void initViews() {
        // The says1 to says5 and isBackUp1 to isBackUp5 ids pair up by number in the order
        // contacts, call log, SMS, photos, calendar.
        Typeface iconFont = Typeface.createFromAsset(this.getAssets(), "back/iconfont.ttf");
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setTypeface(iconFont);
        localBackupButton = (Button) findViewById(R.id.localbackup);
        contactCountText = (TextView) findViewById(R.id.says1);
        callLogCountText = (TextView) findViewById(R.id.says2);
        smsCountText = (TextView) findViewById(R.id.says3);
        photoCountText = (TextView) findViewById(R.id.says4);
        calendarCountText = (TextView) findViewById(R.id.says5);
        contactCheckBox = (CheckBox) findViewById(R.id.isBackUp1);
        callLogCheckBox = (CheckBox) findViewById(R.id.isBackUp2);
        smsCheckBox = (CheckBox) findViewById(R.id.isBackUp3);
        photoCheckBox = (CheckBox) findViewById(R.id.isBackUp4);
        calendarCheckBox = (CheckBox) findViewById(R.id.isBackUp5);
        photoChooseLayout = (LinearLayout) findViewById(R.id.photoChoose);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                startActivity(new Intent(MainActivity.this, ChooseActivity.class));
                break;
            case R.id.localbackup:
                // Creates files/backup if it is missing; mkdir makes only the last level, which is
                // enough because getFilesDir returns an existing directory.
                File file = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/backup");
                if (!file.exists()) {
                    file.mkdir();
                }
                if (contactCheckBox.isChecked()) {
                    // Contacts are exported only when the list read in updateCounts was non-empty.
                    // So with the box ticked but no contacts, an earlier contacts.xml is neither
                    // rewritten nor deleted.
                    if (contactList.size() > 0) {
                        new ContactsBackup(this).exportContacts();
                    }
                } else {
                    // Unticking a category deletes its file from an earlier run, so that file is
                    // not part of this backup.
                    File contactsFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/contacts.xml");
                    if (contactsFile.exists()) {
                        contactsFile.delete();
                    }
                }
                if (smsCheckBox.isChecked()) {
                    smsBackup.exportToXml();
                } else {
                    File messageFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/message.xml");
                    if (messageFile.exists()) {
                        messageFile.delete();
                    }
                }
                if (callLogCheckBox.isChecked()) {
                    callLogBackup.exportToXml();
                } else {
                    File callInfoFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/callInfo.xml");
                    if (callInfoFile.exists()) {
                        callInfoFile.delete();
                    }
                }
                if (calendarCheckBox.isChecked()) {
                    calendarBackup.exportToXml();
                } else {
                    File calendarFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/backup/calendar.xml");
                    if (calendarFile.exists()) {
                        calendarFile.delete();
                    }
                }
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                // The photo list always travels under the extra key photosPath; when the box is
                // unticked the key is still put, with a null value.
                if (photoCheckBox.isChecked()) {
                    intent.putStringArrayListExtra("photosPath", photosPaths);
                } else {
                    intent.putStringArrayListExtra("photosPath", null);
                }
                startActivity(intent);
                break;
            case R.id.photoChoose:
                // The picker's result is delivered back through onActivityResult.
                GalleryActivity.openActivity(this, false, 5000, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that carries data is accepted whatever its requestCode or resultCode. The
        // PHOTOS extra is cast to a string list and its size shown, e.g. three picked photos give
        // a count of 3.
        if (data != null) {
            photosPaths = (ArrayList<String>) data.getSerializableExtra("PHOTOS");
            photoCountText.setText("点击选择照片,共选择" + photosPaths.size() + "张照片");
        }
    }

    // Turns the Wi-Fi hotspot off through the hidden WifiManager API
    public void disableWifiHotspot() {
        // getWifiApConfiguration and setWifiApEnabled are looked up by name at run time. The
        // current hotspot configuration is read first and passed back with false to switch the
        // hotspot off. Each of the four caught exceptions is only printed, so where a lookup fails
        // the method returns without effect.
        try {
            Method getWifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
            getWifiApConfiguration.setAccessible(true);
            WifiConfiguration wifiConfiguration = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
            Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            setWifiApEnabled.invoke(wifiManager, wifiConfiguration, false);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // wifiManager must be assigned before disableWifiHotspot, which dereferences it. This runs
        // on every start, including a return from SearchActivity, so the hotspot is turned off
        // again each time.
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        disableWifiHotspot();
        super.onStart();
    }

}
