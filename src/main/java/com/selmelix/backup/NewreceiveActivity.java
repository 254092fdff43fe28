/*
 * Runs the receiving side of a phone-to-phone transfer. It joins the sender's Wi-Fi hotspot and
 * connects over TCP to the hotspot gateway, retrying until the connection succeeds. It then saves
 * the incoming stream as received.zip and unzips it into filesDir/backup. ZipUtils.unzip reports
 * progress to mHandler, and its code 11 starts a second background thread that imports contacts,
 * call log, SMS and calendar from the XML files in that folder. Status text changes only on the
 * main looper; both worker threads report only through mHandler messages.
 */
package com.selmelix.backup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmelix.backup.storage.CalendarBackup;
import com.selmelix.backup.storage.CallLogBackup;
import com.selmelix.backup.storage.ContactsBackup;
import com.selmelix.backup.storage.SmsBackup;
import com.selmelix.backup.storage.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 新手机：连接旧手机的热点，接收压缩包，解压后恢复数据
 */
public class NewreceiveActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Chosen to follow ZipUtils's last code, 11, so the restore thread's completion message does
     * not collide with unzip progress codes.
     */
    private static final int RESTORE_DONE = 12;

    private Button backButton;
    private TextView statusText;
    private WifiManager wifiManager;
    // Codes 5 to 11 come from ZipUtils.unzip, RESTORE_DONE from the restore thread.
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    statusText.setText("正在接收联系人");
                    break;
                case 6:
                    statusText.setText("正在接收短信");
                    break;
                case 7:
                    statusText.setText("正在接收通话记录");
                    break;
                case 8:
                    statusText.setText("正在接收日历");
                    break;
                case 9:
                    statusText.setText("正在接收照片");
                    break;
                case 11: //解压完成，开始恢复
                    statusText.setText("正在恢复数据");
                    // The restore runs only after unzip reports 11, so the XML files it reads are
                    // complete by then.
                    startRestore();
                    break;
                case RESTORE_DONE:
                    statusText.setText("恢复完成");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newreceive);
        initViews();
        backButton.setOnClickListener(this);

        // Only the default SMS app may write messages, so ask the user to make this app the default.
        if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            startActivity(new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName()));
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Joining is not waited for; startReceiving keeps retrying the gateway until the hotspot
        // connection is up.
        joinHotspot();
        startReceiving();
    }

    public void initViews() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "back/iconfont.ttf");
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setTypeface(typeface);
        statusText = (TextView) findViewById(R.id.status);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                startActivity(new Intent(this, ChooseActivity.class));
                break;
        }
    }

    /**
     * 打开wifi，在扫描结果中找到旧手机的热点并连接
     */
    private void joinHotspot() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        for (ScanResult result : wifiManager.getScanResults()) {
            // The sender's hotspot is recognised only by this SSID suffix; the first matching scan
            // result is used.
            if (result.SSID.endsWith("NiceBackUp")) {
                WifiConfiguration config = new WifiConfiguration();
                // WifiConfiguration expects the SSID and the pre-shared key wrapped in double
                // quotes when they are plain text.
                config.SSID = "\"" + result.SSID + "\"";
                config.preSharedKey = "\"nicebackup\"";
                int networkId = wifiManager.addNetwork(config);
                // Passing true disables the other configured networks, so the device attaches to
                // the hotspot and not to another known network.
                wifiManager.enableNetwork(networkId, true);
                break;
            }
        }
    }

    /**
     * 后台线程连接热点网关（旧手机），把收到的数据存为压缩包后解压
     */
    private void startReceiving() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = connectToGateway();
                    // Each run writes over any earlier received.zip.
                    File zipFile = new File(getFilesDir(), "received.zip");
                    InputStream in = socket.getInputStream();
                    OutputStream out = new FileOutputStream(zipFile);
                    byte[] buffer = new byte[64 * 1024];
                    int length;
                    // The stream carries no length header; the end of the zip is known only when
                    // the sender closes its socket and read returns -1.
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.close();
                    socket.close();
                    // Unpacks into filesDir/backup, the same folder XmlRecords.insertAll reads
                    // from during restore.
                    ZipUtils.unzip(zipFile, getFilesDir().getAbsolutePath() + "/backup", mHandler);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The old phone starts its server only once this phone shows up in its ARP table, so the
     * connection is retried every second. The gateway is read again on each try because it is
     * known only after the hotspot has been joined.
     */
    private Socket connectToGateway() throws InterruptedException {
        while (true) {
            try {
                int ip = wifiManager.getDhcpInfo().gateway; // little-endian: ip & 0xff is the first octet
                InetAddress gateway = InetAddress.getByAddress(new byte[]{
                        (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
                // Port 12345 has to match the port the sending phone's ServerThread listens on.
                return new Socket(gateway, 12345);
            } catch (IOException e) {
                // An interrupt during this sleep throws InterruptedException, which is the only
                // way out of the loop other than a successful connect.
                Thread.sleep(1000);
            }
        }
    }

    /**
     * 后台恢复已收到的数据，每个导入在文件不存在时什么也不做
     */
    private void startRestore() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context ctx = NewreceiveActivity.this;
                // The four imports run one after another on this thread. The SMS import can store
                // messages only if this app became the default SMS app at onCreate.
                new ContactsBackup(ctx).importContacts();
                new CallLogBackup(ctx).importCallLogs();
                new SmsBackup(ctx).importMessages();
                new CalendarBackup(ctx).importCalendarEvents();
                // Sent even if an import failed, because each insertAll catches and prints its own
                // errors.
                mHandler.sendEmptyMessage(RESTORE_DONE);
            }
        }).start();
    }
}
