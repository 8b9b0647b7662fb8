/*
 * Android bound service that creates one DownloadEngine and one WifiEngine in onCreate and
 * forwards most of its public calls to them; clients reach it through KankanBinder.getService().
 * It also registers two broadcast receivers. Storage-media events become sdCardOperated calls on
 * the download engine. Connectivity changes update mNetType and mNetName, show a toast about the
 * new network and notify the optional Handler listener with START_SET_HINT_DIALOG. onDestroy
 * unregisters both receivers, releases the download engine and then kills its own process.
 */
package com.cyvolio.apad.kankan.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvolio.apad.kankan.WifiTransportActivity;
import com.cyvolio.apad.kankan.util.Util;

import java.util.ArrayList;

public class KankanService extends Service {
	
    private static final String TAG = "KankanService";
    
    /**
     * Static so it can be read without binding. onCreate sets it to true and onDestroy sets it to
     * false.
     */
    private static boolean mIsServiceRunning = false;

    /**
     * One binder instance is returned by every onBind call, so all bound clients get this same
     * service object.
     */
    private KankanBinder mBinder = new KankanBinder();
    /**
     * Created in onCreate. The delegating methods below that have no null check assume onCreate
     * has already run.
     */
    private DownloadEngine mDownloadEngine;
    private WifiEngine mWifiEngine;
    private SDcardMonitorReceiver mReceiver;
    /**
     * Set by startDownloadEngine and cleared by stopDownloadEngine, always inside
     * synchronized(this). It makes start and stop pair up instead of reaching the engine twice in
     * a row.
     */
    private boolean mInit;
    /**
     * Cached display size; 0 means it has not been measured yet (see
     * getScreenWidth/getScreenHeight).
     */
    private int screenWidth;
    private int screenHeight;
    private NetworkMonitorReceiver mNetworkReceiver;
    /**
     * Listener that gets START_SET_HINT_DIALOG messages. It is written and read only while holding
     * this object's monitor.
     */
    private Handler mHandler;
    /**
     * The 'what' value of listener messages. arg1 is 1 when is2G() is true and 0 otherwise.
     */
    public final static int START_SET_HINT_DIALOG = 100;
    
    
    // -1-No network, 0-Mobile, 1-WIFI
    private int mNetType = -1;
    /**
     * SSID or mobile extra info of the network last seen by NetworkMonitorReceiver. The next
     * broadcast compares it, ignoring case, with the current name to decide which toast to show.
     */
    private String mNetName;
    
    /**
     * Fixed directory handed to the Wi-Fi engine as its download path in startHttpServer.
     */
    public final static String mWifiPath = "/sdcard/TDDOWNLOAD/";

    public KankanService() {
    }
    
    /**
     * Storing the handler and sending the status under one lock gives a new listener the current
     * network state at once, instead of waiting for the next connectivity broadcast.
     */
    public void setServiceListener(Handler listener) {
    	synchronized (this) {
    		mHandler = listener;
    		sendNetworkStatusToListener();
    	}
    }
    
    /**
     * Worked cases: Wi-Fi connected makes is2G false, so arg1 is 0. Wi-Fi off with mobile on EDGE
     * makes is2G true, so arg1 is 1. No listener means nothing is sent.
     */
    private void sendNetworkStatusToListener() {
    	synchronized (this) {
    		if(mHandler != null) {
    	    	if (!is2G()) {
    	    		mHandler.obtainMessage(START_SET_HINT_DIALOG, 0, 0).sendToTarget();
    	    	}
    	    	else {
    	    		mHandler.obtainMessage(START_SET_HINT_DIALOG, 1, 0).sendToTarget();
    	    	}
    		}
    	}
    }

    public static boolean isServiceRunning() {
        return mIsServiceRunning;
    }

    /**
     * Returns false, rather than throwing, when the engine has not been created yet.
     */
    public boolean isTaskFilesExist(int taskid){
    	return mDownloadEngine != null && mDownloadEngine.isTaskFileExist(taskid);
    }

    /**
     * Returns true only for the call that actually starts the engine. A repeat call before
     * stopDownloadEngine returns false and does not use handler or what.
     */
    public boolean startDownloadEngine(Handler handler, int what) {
        Util.log(TAG, "startDownloadEngine");
        
        synchronized (this) {
            if (!mInit) {
                mInit = true; 
                Util.log(TAG, "startDownloadEngine: startEngine");
                mDownloadEngine.startEngine(handler, what);
            } else {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Does nothing when the engine was not started here. Clearing mInit after stopEngine lets a
     * later startDownloadEngine start it again.
     */
    public void stopDownloadEngine(Handler handler, int what) {
        Util.log(TAG, "stopDownloadEngine");
        
        synchronized (this) {
            if (!mInit) {
                return ;
            }
            Util.log(TAG, "stopDownloadEngine: stopEngine");
            mDownloadEngine.stopEngine(handler, what);
            mInit = false; 
        }           
    }
    
    public boolean createKankanTask(String url, Handler handler) {
        Util.log(TAG, "createKankanTask<" + url + ", " + handler + ">");
        return mDownloadEngine.createKankanTask(url, handler);
    }
    
    public boolean createKankanTask(int taskId, Handler handler) {
        Util.log(TAG, "createKankanTask<" + taskId + ", " + handler + ">");
        return mDownloadEngine.createKankanTask(taskId, handler);
    }
    
    public boolean deleteKankanTask(int taskId, Handler handler) {
        Util.log(TAG, "deleteKankanTask<" + taskId + ", " + handler + ">");
        return mDownloadEngine.deleteKankanTask(taskId, handler);
    }
    
    public void startSpeedTimer() {
    	mDownloadEngine.startSpeedTimer();
    }
    
    public void stopSpeedTimer() {
    	mDownloadEngine.stopSpeedTimer();
    }
    
    public void setKankanPath(String path) {
    	mDownloadEngine.setKankanPath(path);
    }
    
    public String getKankanPath() {
    	return mDownloadEngine.getKankanPath();
    }
    
    public void setListener(Handler handler) {
    	mDownloadEngine.setListener(handler);
    }
    
    public boolean createDownloadTask(String url, String fileName) {
    	return mDownloadEngine.createDownloadTask(url, fileName);
    }
    
    public boolean pauseDownloadTask(int taskid) {
    	return mDownloadEngine.pauseDownloadTask(taskid);
    }
    
    public boolean resumeDownloadTask(int taskid) {
    	return mDownloadEngine.resumeDownloadTask(taskid);
    }
    
    public boolean deleteDownloadTask(int taskid) {
    	// Passes 1 as the engine's second argument on every call.
    	return mDownloadEngine.deleteDownloadTask(taskid, 1);
    }
    
    public void getDownloadTaskInfo(int taskid) {
    	mDownloadEngine.getDownloadTaskInfo(taskid);
    }
    
    public int getTaskState(int taskid) {
    	return mDownloadEngine.getTaskState(taskid);
    }
    
    public void setDownloadPath(String path) {
    	mDownloadEngine.setDownloadPath(path);
    }
    
    public String getDownloadPath() {
    	return mDownloadEngine.getDownloadPath();
    }
    
    // 启动定时器，获取进度信息
    public void startTimer() {
    	// The null check makes this a no-op if it is called before onCreate has created the
    	// engine.
    	if(mDownloadEngine != null) {
    		mDownloadEngine.startUpdateTaskTimer();
    	}
    }
    
    // 停止定时器
    public void stopTimer() {
    	if(mDownloadEngine != null) {
    		mDownloadEngine.stopUpdateTaskTimer();
    	}
    }
    
    public void deleteWifiUploadingFile(ArrayList<String> wifiTransferList, String wifiFilePath) {
    	mDownloadEngine.deleteWifiUploadingFile(wifiTransferList, wifiFilePath);
    }

    
    // WIFI
    public void startHttpServer(WifiTransportActivity activity) {
    	// The resource directory is the home path plus "resource/" with no separator added: home
    	// "/a/b/" gives "/a/b/resource/". The home path therefore has to end with a separator.
    	String systemPath = mDownloadEngine.getHomePath();
    	String resPath = systemPath + "resource/";		
    	Util.log(TAG, "startHttpServer resPath : " + resPath + " , downloadPath : " + mWifiPath 
    			+ " (mWifiEngine!=null) : " + (mWifiEngine!=null));
    	if(mWifiEngine != null) {
    		mWifiEngine.start(activity, systemPath, resPath, mWifiPath);
    	}
    }
    
    public void stopHttpServer() {
    	if(mWifiEngine != null)
    		mWifiEngine.stop();
    }
    
    public String getNetAddr() {
    	// Returns null when the Wi-Fi engine does not exist.
    	return mWifiEngine != null ? mWifiEngine.getNetAddr() : null;
    }
    
    public void startSearchServer(){
    	if(mDownloadEngine != null){
    		mDownloadEngine.startSearchServer();
    	}
    }
    
    public void stopSearchServer(){
    	if(mDownloadEngine != null){
    		mDownloadEngine.stopSearchServer();
    	}
    }
    
    public void restartSearchServer(){
    	if(mDownloadEngine != null){
    		mDownloadEngine.restartSearchServer();
    	}
    }
    
    public void httpGetFile(String url, String localpath, String fileName, int action){
    	if(mDownloadEngine != null){
    		mDownloadEngine.httpGetFile(url, localpath, fileName, action);
    	}
    }
    
    public void report_mode_switch(int play_mode, int movie_id, int episode_id, int video_type) {
    	mDownloadEngine.sendmsg_report_mode_switch(play_mode, movie_id, episode_id, video_type);
    }
    
    public void report_wifi_transfer(int method, String file_path, int error) {
    	mDownloadEngine.sendmsg_report_wifi_transfer(method, file_path, error);
    }
    
    public void report_play_duration(int play_mode, int movie_id, int episode_id, int video_type, int is_history,
    		int play_duration) {
    	mDownloadEngine.sendmsg_report_play_duration(play_mode, movie_id, episode_id, video_type, is_history,
    			play_duration);
    }

    /**
     * Order matters here: both engines are created before the receivers are registered, because
     * the SD-card receiver calls into mDownloadEngine as soon as a broadcast arrives.
     */
    @Override
    public void onCreate() {
        Util.log(TAG, "onCreate");
        super.onCreate();
        mIsServiceRunning = true;
        mDownloadEngine = new DownloadEngine(this);
        mWifiEngine = new WifiEngine(this);
        mReceiver = new SDcardMonitorReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: URI as their data. Without this scheme the filter would
        // match none of the actions above.
        filter.addDataScheme("file");
        registerReceiver(mReceiver, filter);
        
        startNetworkMonitor();
    }
    
    /**
     * Called from onCreate. Each call creates and registers a new receiver and stores it in
     * mNetworkReceiver, which stopNetworkMonitor later unregisters.
     */
    public void startNetworkMonitor() {
    	mNetworkReceiver = new NetworkMonitorReceiver();
    	IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mNetworkReceiver, filter);
    }
    
    public void stopNetworkMonitor() {
    	unregisterReceiver(mNetworkReceiver);
    }
    
    public String getIMEI() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	String imei = tm.getDeviceId();
    	// Replaces a null device id with a fixed placeholder string, so the method never returns
    	// null.
    	if (imei==null) imei="000000000000000";
    	return imei;
    }
    
    /**
     * Joins SDK level, release, manufacturer and model with underscores: SDK "8", release "2.2",
     * manufacturer "M" and model "P" give "8_2.2_M_P".
     */
    public String getSystemInfo() {
    	String sdk_ver = Build.VERSION.SDK;
    	sdk_ver += "_";
    	sdk_ver += Build.VERSION.RELEASE;
    	sdk_ver += "_";
    	sdk_ver += Build.MANUFACTURER;
    	sdk_ver += "_";
    	sdk_ver += Build.MODEL;
    	
    	return sdk_ver;
    }

    /**
     * Measures the default display once and fills both cached fields from the same DisplayMetrics.
     */
    private void getScreenSize() {
    	DisplayMetrics dm = new DisplayMetrics();
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(dm);
    	
    	screenWidth = dm.widthPixels;
    	screenHeight = dm.heightPixels;
    }
    
    public int getScreenWidth() {
    	// Measures only while the cached width is 0. If the display ever reports 0, it measures
    	// again on each call.
    	if(screenWidth == 0) getScreenSize();
    	return screenWidth;
    }
    
    public int getScreenHeight() {
    	if(screenHeight == 0) getScreenSize();
    	return screenHeight;
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.log(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cleanup runs in this order: storage receiver, network receiver, engine release, flag reset.
     * The process is killed only after that, which ends every thread this process runs, including
     * any the engines started.
     */
    @Override
    public void onDestroy() {
        Util.log(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(mReceiver);
        stopNetworkMonitor();
        mDownloadEngine.release();
        mIsServiceRunning = false;
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind, whatever its action, receives the same mBinder.
        Util.log(TAG, "onBind<Action: " + intent.getAction() + ">");
        return mBinder;
    }
    
    /**
     * Binder for clients in the same process. getService returns the outer service object itself,
     * so clients call its methods directly on their own threads.
     */
    public class KankanBinder extends Binder {
        public KankanService getService() {
            return KankanService.this;
        }
    }
    
    private void sdCardOperated(boolean isSDcardValid) {
    	mDownloadEngine.sdCardOperated(isSDcardValid);
    }
    
    /**
     * Storage events map as follows: BAD_REMOVAL, REMOVED and UNMOUNTED report false to the
     * engine, and MOUNTED reports true. UNMOUNTABLE only shows a toast, while EJECT and SHARED are
     * only logged.
     */
    public class SDcardMonitorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	Util.log(TAG, "SDcardMonitorReceiver onReceive intent.getAction() : " + intent.getAction());
            if(intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL))
            {
            	Util.showToast(context, "SD卡被拔出！", Toast.LENGTH_SHORT);
            	Util.log(TAG, "sdCardOperated(false) android.intent.action.MEDIA_BAD_REMOVAL");
            	sdCardOperated(false);
            }
            else if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))
            {
            	Util.log(TAG, "android.intent.action.MEDIA_EJECT");
            }
            else if(intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED))
            {
            	Util.showToast(context, "SD卡已移除！", Toast.LENGTH_SHORT);
            	Util.log(TAG, "sdCardOperated(false) android.intent.action.MEDIA_REMOVED");
            	sdCardOperated(false);
            }
            else if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
            {
            	Util.showToast(context, "SD卡已插入！", Toast.LENGTH_SHORT);
            	Util.log(TAG, "sdCardOperated(true) android.intent.action.MEDIA_MOUNTED");
            	sdCardOperated(true);
            }
            else if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
            {
            	Util.showToast(context, "SD卡未安装！", Toast.LENGTH_SHORT);
            	Util.log(TAG, "sdCardOperated(false) android.intent.action.MEDIA_UNMOUNTED");
            	sdCardOperated(false);
            }
            else if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTABLE))
            {
            	Util.showToast(context, "SD卡未安装！", Toast.LENGTH_SHORT);
            	Util.log(TAG, "android.intent.action.MEDIA_UNMOUNTABLE");
            }
            else if(intent.getAction().equals(Intent.ACTION_MEDIA_SHARED))
            {
            	Util.log(TAG, "android.intent.action.MEDIA_SHARED");
            }
        }
    }
    
    /**
     * True only when Wi-Fi is not connected, mobile is connected, and the radio type is none of the
     * listed 3G types.
     */
    private boolean is2G() {
    	// Defaults to false, so a missing mobile link or a connected Wi-Fi link both yield false.
    	boolean result=false;
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi takes precedence: when it is connected the result stays false, whatever the mobile
		// state.
		if ((wi == null || !wi.isConnected()) && (ni != null && ni.isConnected())) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			int inet = tm.getNetworkType();
		
			// 3G types are not 2G, everything else counts as 2G
			switch(inet) {
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
				break;

			// Every type not listed above counts as true, for example GPRS, EDGE or
			// NETWORK_TYPE_UNKNOWN.
			default:
				result = true;
			}
		}
		return result;
    }

    /**
     * Compares the previous state (mNetType, mNetName) with the current one. It shows a toast
     * describing the change, stores the new type and name, and finally pushes the status to the
     * listener.
     */
    public class NetworkMonitorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	Util.log(TAG, "Get Network Action:" + intent.getAction());
        	
        	// check CONNECTIVITY_ACTION
        	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        	{
            	Util.log(TAG, "Target Action:" + intent.getAction());
            	
            	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (mobNetInfo != null) {
                	Util.log(TAG, "Is mobile network connected:" + mobNetInfo.isConnected());
                }
                if (wifNetInfo != null) {
                	Util.log(TAG, "Is wifi network connected:" + wifNetInfo.isConnected());
                }
                
                // Wi-Fi is checked first, so when both links report connected the state becomes
                // Wi-Fi.
                if (wifNetInfo != null && wifNetInfo.isConnected()) {
                	
                	Util.log(TAG, "Current network si wifi");
                	
                	// Coming from no network or from mobile always shows a toast, naming the SSID
                	// when there is one. Only a Wi-Fi to Wi-Fi change compares names.
                	if(-1 == mNetType) {
                		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                		mNetName = wm.getConnectionInfo().getSSID();
                		
                		Util.log(TAG, "pre has not net work");
                		Util.log(TAG, "wifi name:" + mNetName);
                		
                		if(mNetName != null) {
                			Util.showToast(KankanService.this, "当前网络为WLAN-" + mNetName, Toast.LENGTH_SHORT);
                		} else {
                			Util.showToast(KankanService.this, "当前网络为WLAN", Toast.LENGTH_SHORT);
                		}
                		
                	} else if(0 == mNetType) {
                		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                		mNetName = wm.getConnectionInfo().getSSID();
                		
                		Util.log(TAG, "Pre network si mobile");
                		Util.log(TAG, "Wifi ssid:" + mNetName);
                		
                		if(mNetName != null) {
                			Util.showToast(KankanService.this, "当前网络为WLAN-" + mNetName, Toast.LENGTH_SHORT);
                		} else {
                			Util.showToast(KankanService.this, "当前网络为WLAN", Toast.LENGTH_SHORT);
                		}
                		
                	} else if(1 == mNetType) {
                		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                		String name = wm.getConnectionInfo().getSSID();
                		
                		Util.log(TAG, "Pre network si wifi");
                		Util.log(TAG, "pre ssid:" + mNetName + ", cur ssid:" + name);
                		
                		// Worked cases: previous "HomeNet" and current "homenet" are equal
                		// ignoring case, so no toast. Current "Office" shows the "Office" toast. A
                		// null current name shows the generic WLAN toast.
                		if((mNetName == null && name != null) || 
                				(mNetName != null && name != null && !mNetName.equalsIgnoreCase(name))) {
                			Util.showToast(KankanService.this, "当前网络为WLAN-" + name, Toast.LENGTH_SHORT);
                		} else if(mNetName != null && name != null && mNetName.equalsIgnoreCase(name)) {
                			
                		} else {
                			Util.showToast(KankanService.this, "当前网络为WLAN", Toast.LENGTH_SHORT);
                		}
                		// Keeps the current SSID for the next comparison, even when it is null.
                		mNetName = name;
                	}
                	// Written only after the branches above, because they read the previous type.
                	mNetType = 1;
                	
                	Util.log(TAG, "Set network type to wifi:" + mNetType);
                	
                } else if (mobNetInfo != null && mobNetInfo.isConnected()) {
                	
                	Util.log(TAG, "Current network si mobile");
                	
                	// Mirrors the Wi-Fi branch using NetworkInfo.getExtraInfo() as the name.
                	// Coming from no network or from Wi-Fi always shows a toast.
                	if(-1 == mNetType) {
                		mNetName = mobNetInfo.getExtraInfo();
                		
                		Util.log(TAG, "pre has not net work");
                		Util.log(TAG, "mobile name:" + mNetName);
                		
                		if(mNetName != null) {
                			Util.showToast(KankanService.this, "当前网络为:" + mNetName, Toast.LENGTH_SHORT);
                		} else {
                			Util.showToast(KankanService.this, "当前网络为非WLAn", Toast.LENGTH_SHORT);
                		}
                		
                	} else if(0 == mNetType) {
                		String name = mobNetInfo.getExtraInfo();
                		
                		Util.log(TAG, "Pre network si mobile");
                		Util.log(TAG, "pre name:" + mNetName + ", cur name:" + name);
                		
                		// Same rule as the Wi-Fi case: a toast is shown only when the name is new,
                		// differs ignoring case, or the current name is null.
                		if((mNetName == null && name != null) || 
                				(mNetName != null && name != null && !mNetName.equalsIgnoreCase(name))) {
                			Util.showToast(KankanService.this, "当前网络为:" + name, Toast.LENGTH_SHORT);
                		} else if(mNetName != null && name != null && mNetName.equalsIgnoreCase(name)) {
                			
                		} else {
                			Util.showToast(KankanService.this, "当前网络为非WLAN", Toast.LENGTH_SHORT);
                		}
                		mNetName = name;
                	} else if(1 == mNetType) {
                		mNetName = mobNetInfo.getExtraInfo();
                		
                		Util.log(TAG, "Pre network si wifi");
                		Util.log(TAG, "mobile name:" + mNetName);
                		
                		if(mNetName != null) {
                			Util.showToast(KankanService.this, "当前网络为:" + mNetName, Toast.LENGTH_SHORT);
                		} else {
                			Util.showToast(KankanService.this, "当前网络为非WLAN", Toast.LENGTH_SHORT);
                		}
                	}
                	// Written after the branches, which need the previous type.
                	mNetType = 0;
                	
                	Util.log(TAG, "Set network type to mobile:" + mNetType);
                	
                } else {
                	
                	Util.log(TAG, "Current network do not connected");
                	
                	// With no connection the type becomes -1 and a toast is always shown. mNetName
                	// keeps its old value, but the next Wi-Fi or mobile branch for -1 overwrites
                	// it without comparing.
                	mNetType = -1;
                	Util.showToast(KankanService.this,  "无网络连接", Toast.LENGTH_SHORT);
                }
        		
        	}
        	
        	// Runs for every broadcast this receiver gets, outside the action check, so the
        	// listener is refreshed even when the state did not change.
        	sendNetworkStatusToListener();
        }
    }

}
