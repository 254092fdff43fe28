/*
 * Turns on a hidden Wi-Fi hotspot, polls the kernel ARP table until some device appears, then
 * starts a server thread on port 12345. Once the user confirms, it zips the chosen files with any
 * exported contacts, calendar, call log and SMS XML and sends the archive over that server's
 * socket. A Timer thread does the polling and reaches the UI only through mHandler, which is also
 * handed to both transfer threads. The confirm button's current text decides what a click does, so
 * the labels set in the handler and the strings compared in onClick must match exactly.
 */
package com.selmelix.backup;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selmelix.backup.model.ArpDevice;
import com.selmelix.backup.storage.ZipUtils;
import com.selmelix.backup.transfer.SendThread;
import com.selmelix.backup.transfer.ServerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 开启wifi热点并轮询arp表搜索新手机，
 * 搜索到设备后启动服务器线程，
 * 点击确认发送后压缩备份文件并通过socket发送
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener{
    private Button backButton, phoneModelView;
    private TextView wifiIcon;
    private Button confirmButton;//取消或者确定按钮
    private ObjectAnimator alphaAnimator;//asset里面的图标在渐变
    private WifiManager wifiManager;//用来管理wifi
    private WifiInfo wifiInfo;
    /**
     * Single Timer for the ARP polling; a cancelled Timer cannot schedule again, which is why
     * startDeviceScan runs only from onCreate.
     */
    private Timer scanTimer = new Timer();
    /**
     * Files whose paths arrived in the photosPath extra; the send branch copies this list before
     * adding XML files, so they never pile up here.
     */
    private List<File> selectedFiles=new ArrayList<File>();
    private SendThread sendThread; //发送线程
    /**
     * Stays null until the scan posts code 291; the send branch reads its socket.
     */
    private ServerThread serverThread; //服务器线程
    /**
     * Handler() binds to the looper of the thread that creates it, here the UI thread during
     * activity construction, so every case below may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by the timer once the ARP table holds a row with a valid MAC; the server
                // thread is created on the UI thread and given this same handler.
                case 291: //搜索到新的手机
                	serverThread = new ServerThread(12345, mHandler);
            		serverThread.start();
                    confirmButton.setText("已连接wifi");
                    break;
                // Posted after every empty scan, roughly every 2000 ms; with alpha keyframes
                // 1,0,1,0,1 over 3000 ms, each of the four fades lasts 750 ms.
                case 547: //未搜索到新的手机
                    alphaAnimator.setDuration(3000);
                    alphaAnimator.start();
                    startPulseAnimation();
                    break;
                // Codes 2 and 3 are never posted in this class; mHandler is only handed to
                // ServerThread and SendThread here, so these codes arrive through them. Setting
                // this label is what arms the send branch of onClick.
                case 2:
                    confirmButton.setText("确认发送");
                    break;
                case 3: //备份完成后的消息
        			Toast.makeText(SearchActivity.this, "备份完成", Toast.LENGTH_LONG).show();
        			break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Intent firstIntent=this.getIntent();
        // A missing extra leaves selectedFiles empty; the cast expects the sender to have put an
        // ArrayList of String.
        ArrayList<String> photosPath=(ArrayList<String>) firstIntent.getSerializableExtra("photosPath");
        if (photosPath!=null){
        	for (String path:photosPath){
        		selectedFiles.add(new File(path));
        	}
        }
        //initViews方法负责给变量赋值
        initViews();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        //初始化扫描图标的渐变动画
        initAnimator();
        // Listeners are attached only after initViews has filled the view fields, and the scan
        // starts last because its handler callbacks use alphaAnimator and phoneModelView.
        backButton.setOnClickListener(this);
        wifiIcon.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        startDeviceScan();//开始wifi搜索
    }
    /**
     * onClick实现登记监听器接口
     * 点击返回按钮先关闭热点，再跳转到主界面
     * 点击取消发送按钮，先关闭热点，再跳转到备份文件选择界面
     * 点击确认发送按钮后进行socket连接，传输数据
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Stops the hotspot and the polling before leaving; calling cancel again on a timer
            // already stopped after a discovery has no effect.
            case R.id.back_button:
            	disableHotspot();//关闭热点
            	scanTimer.cancel();
                startActivity(new Intent(this,MainActivity.class));
                break;
            case R.id.confirmCancel://取消或确认发送

                // Any other label, such as the one set on discovery, makes a click on this button
                // do nothing.
                if (confirmButton.getText().equals("取消发送")) { //取消发送
                	disableHotspot();//关闭热点
                	scanTimer.cancel();
                	startActivity(new Intent(this,ChooseActivity.class));
                } else if (confirmButton.getText().equals("确认发送")) { //确认发送
        			try {
        				// The send thread starts before zipping and receives the archive only
        				// later through sendFile; if serverThread is still null or getSocket
        				// throws, the catch below ends the attempt and nothing is sent.
        				sendThread = new SendThread(serverThread.getSocket(), mHandler);
        				sendThread.start();
        				
        				List<File> zipFiles = new ArrayList<File>(selectedFiles);
        				//重新创建空的压缩包
        		        File zippedFile= new File (this.getApplicationContext().getFilesDir().getAbsolutePath()
        		        		+"/backup/zip.zip");
        		        // Deleting and then recreating leaves an empty file at this path before
        		        // ZipUtils writes to it; a failed create is only printed and the flow
        		        // continues.
        		        if (!zippedFile.exists())
        		        {
        		        	try {
        		        		zippedFile.createNewFile();
        		        	} catch (IOException e) {
        		        		e.printStackTrace();
        		        	};
        		        }
        		        else
        		        {
        		        	zippedFile.delete();
        		        	try {
        		        		zippedFile.createNewFile();
        		        	} catch (IOException e) {
        		        		e.printStackTrace();
        		        	};
        		        }
        		        
    		            //通讯录
        		        File contactsFile = new File(this.getApplicationContext().getFilesDir().getAbsolutePath()
        		        		+"/backup/contacts.xml");
        		        // Each exported XML is added only if it exists, so with contacts and SMS
        		        // exported but no calendar or call log, the archive holds the photos plus
        		        // two XML files.
        		        if (contactsFile.exists()) {zipFiles.add(contactsFile);}
        		        
        		        //日历
        		        File calendarFile = new File (this.getApplicationContext().getFilesDir().getAbsolutePath()
        		        		+"/backup/calendar.xml");
        		        if (calendarFile.exists()) {zipFiles.add(calendarFile);}
        		        
        		        //通话记录
        		        File callLogFile = new File(this.getApplicationContext().getFilesDir().getAbsolutePath()
        		        		+"/backup/callInfo.xml");
        		        if (callLogFile.exists()) {zipFiles.add(callLogFile);}
        		        
        		        //短信
        		        File smsFile = new File (this.getApplicationContext().getFilesDir().getAbsolutePath()
        		        		+"/backup/message.xml");
        		        if (smsFile.exists()) {zipFiles.add(smsFile);}
        		        
        		        //压缩
        		        ZipUtils.zip(zipFiles, zippedFile, "这是备份压缩文件");
        		        
        				// Zipping above runs synchronously on the UI thread, so sendFile only sees
        				// the finished archive.
        				sendThread.sendFile(this, zippedFile, mHandler);
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
                }
                break;
        }
    }

    /**
     * 开启热点后定时调用getArpDevices方法，
     * 通过返回的ArrayList的值判断wifi搜索活动的状态（成功还是失败）
     * 并根据结果做出相应动作
     */
    public void startDeviceScan() {
    	// The hotspot is requested before polling so that clients can join and show up in the ARP
    	// table.
    	enableHotspot();
    	// First check after 500 ms, then every 2000 ms on the Timer's own thread; results reach
    	// the UI only as messages to mHandler.
    	scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //扫描到了设备
            	if (getArpDevices(false).size() > 0) {
                    Message msg = Message.obtain();
                    msg.what = 291;
                    mHandler.sendMessage(msg);
                    // Cancelling inside the task stops all further runs, so code 291 and its
                    // server thread are produced at most once.
                    scanTimer.cancel();
                } else {
                    Message msg = Message.obtain();
                    msg.what = 547;
                    mHandler.sendMessage(msg);
                }
            }
        }, 500, 2000);
    }

    
    /**
     * 返回readArpTable方法的结果
     */
    public ArrayList<ArpDevice> getArpDevices(boolean onlyReachable)
    {
    	// Each ping waits up to 300 ms, so three silent rows add about 0.9 s to one scan run.
    	int timeout = 300;
    	
    	return readArpTable(onlyReachable, timeout);
    }


    /**
     * 获取arp表
     * 如果成功就将信息存放到ArrayList<ArpDevice>devices里面
     * ArpDevice是一个类，包含IP地址，mac地址，设备名，判断IP地址是否可达
     */
    public ArrayList<ArpDevice> readArpTable(boolean onlyReachable, int timeout)
    {
        ArrayList<ArpDevice> devices = null;
        String line;
        BufferedReader br = null;
        try
        {
            // The list is created before the file is opened, so an unreadable ARP file yields an
            // empty list rather than null, which the size check in startDeviceScan relies on.
            devices = new ArrayList<ArpDevice>();
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            while (( line = br.readLine() ) != null)
            {
                String[] split = line.split( " +" );
                if (( split != null ) && ( split.length >= 4 ))
                {
                    String ip = split[0];
                    String mac = split[3];
                    boolean validMac = false;
                    // Only six colon-separated pairs that are not all zero pass; this also drops
                    // the header row, whose index 3 is "type".
                    if (mac != null && mac.matches("..:..:..:..:..:..") && !mac.equals("00:00:00:00:00:00"))
                    {
                        validMac = true;
                    }

                    // skip lines without a valid mac
                    if (validMac == false)
                        continue;

                    // Blocks for up to timeout ms per row, and runs even when onlyReachable is
                    // false because the result is stored in each ArpDevice.
                    boolean isReachable = InetAddress.getByName(ip).isReachable(timeout);

                    // non reachable devices will not be added if onlyReachable is true
                    if (onlyReachable == false || isReachable)
                    {
                        String device = split[5];
                        devices.add(new ArpDevice(ip, mac, device, isReachable));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends the loop, and the devices added so far are still returned.
            Log.e(getClass().toString(), e.getMessage());
        }
        finally
        {
            if (br != null) {
                try { br.close(); } catch (IOException e) { Log.e(getClass().toString(), e.getMessage()); }
            }
        }

        return devices;
    }
    /**
     * 1.如果开启了wifi，先关闭
     * 2.开启热点，将SSID，热点密码，加密方式等各项配置进行设置
     * 3.最后使用反射方式获取setWifiApEnabled方法，启用wifi热点
     */
    private void enableHotspot() {
    	// Client Wi-Fi is switched off before the access point is requested.
    	if (wifiManager.isWifiEnabled()) {
    		wifiManager.setWifiEnabled(false);
    	}
        WifiConfiguration apConfig = new WifiConfiguration();
        // The SSID is the device model followed by a fixed suffix, and hiddenSSID keeps it out of
        // normal scans, so a joining phone must be given this exact name.
        apConfig.SSID = Build.MODEL+"NiceBackUp";
        apConfig.preSharedKey = "nicebackup";
        apConfig.hiddenSSID = true;
        // WPA-PSK with both TKIP and CCMP allowed for the pairwise and the group ciphers.
        apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        apConfig.status = WifiConfiguration.Status.ENABLED;
        Method method;
		try {
			// setWifiApEnabled is not part of the public SDK, so it is looked up by reflection; if
			// the lookup or the call throws, the exception is printed and no toast appears.
			method = wifiManager.getClass().getMethod(
			        "setWifiApEnabled", WifiConfiguration.class, boolean.class);
			//通过反射调用隐藏的公有方法
			boolean isEnabled = (Boolean) method.invoke(wifiManager, apConfig, true);
			if (isEnabled){
				 Toast.makeText(this, "热点已开启 "+"SSID:"+apConfig.SSID, Toast.LENGTH_LONG).show();
			} else {
			  	 Toast.makeText(this, "热点开启失败", Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
   
    }
    /**
     * 1.通过反射调用getWifiApConfiguration()方法获取当前热点配置
     * 2.拿到这个配置之后再使用相同的方法setWifiApEnabled，
     * 只不过参数不同，这次的参数我们给为 false
     */
    public void disableHotspot(){
    	   Method method;
		try {
			// The current access point configuration is read first so the same one can be passed
			// back with false.
			method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			method.setAccessible(true);
			WifiConfiguration wifiConfiguration = (WifiConfiguration) method.invoke(wifiManager);
	    	wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
	        .invoke(wifiManager, wifiConfiguration, false);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// This toast follows the try block, so it appears whether or not the reflective calls
		// succeeded.
		Toast.makeText(this, "热点已关闭", Toast.LENGTH_LONG).show();
    }

    /**
     * 初始化用户图形界面
     */
    public void initViews() {
        // Icon fonts loaded from assets are applied to the back button and the Wi-Fi label.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "back/iconfont.ttf");
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setTypeface(typeface);

        Typeface typefaceWifi = Typeface.createFromAsset(getAssets(), "font_wifi_search/iconfont.ttf");
        wifiIcon = (TextView) findViewById(R.id.wifi);
        wifiIcon.setTypeface(typefaceWifi);
        phoneModelView = (Button) findViewById(R.id.newPhoneSearch);
        // Shows this device's model, the same value that begins the hotspot SSID.
        phoneModelView.setText("设备型号:\n"+Build.MODEL);
        confirmButton = (Button) findViewById(R.id.confirmCancel);
    }

    /**
     * 初始化扫描图标的渐变动画
     */
    private void initAnimator() {
        // No duration is set here; the 547 case sets 3000 ms before each start, so the icon fades
        // out and back in twice per failed scan.
        alphaAnimator = ObjectAnimator.ofFloat(wifiIcon, "alpha", 1, 0, 1, 0, 1);
    }

    /**
     * 设备型号按钮的缩放动画
     */
    private void startPulseAnimation() {

        // A new set is built on each failed scan: shrink to half size over 900 ms, then grow back
        // over 900 ms, 1800 ms in all, shorter than the 2000 ms polling period.
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator pulseAnimatorLarge = ValueAnimator.ofFloat(1f, 0.5f);
        pulseAnimatorLarge.setDuration(900);

        ValueAnimator pulseAnimatorSmall = ValueAnimator.ofFloat(0.5f, 1f);
        pulseAnimatorSmall.setDuration(900);
        pulseAnimatorLarge.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                 @Override
                                                 public void onAnimationUpdate(ValueAnimator animation) {
                                                     float currentValue = (Float) animation.getAnimatedValue();
                                                     phoneModelView.setScaleX(currentValue);
                                                     phoneModelView.setScaleY(currentValue);
                                                 }
                                             }

        );
        pulseAnimatorSmall.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                 @Override
                                                 public void onAnimationUpdate(ValueAnimator animation) {
                                                     float currentValue = (Float) animation.getAnimatedValue();
                                                     phoneModelView.setScaleX(currentValue);
                                                     phoneModelView.setScaleY(currentValue);
                                                 }
                                             }

        );

        // The grow step starts only when the shrink step has ended.
        animatorSet.play(pulseAnimatorSmall).after(pulseAnimatorLarge);

        animatorSet.start();

    }
}
