/*
 * Registers a telephony listener for data-connection state changes in the constructor and shows a
 * long toast describing the network on each change. Wi-Fi being enabled always yields the WLAN
 * message; otherwise a connected state gives the non-WLAN message and a disconnected state the
 * no-connection message. If the telephony service is unavailable, nothing is registered. start()
 * has no body, so monitoring begins at construction.
 */
package com.cyvolio.apad.kankan.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cyvolio.apad.kankan.util.Util;

public class ConnectMonitor {
	Context mContext;
	TelephonyManager mTelephonyMg;
	
	public ConnectMonitor(Context context){
		mContext = context;
		mTelephonyMg = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(null == mTelephonyMg){
			Util.log("ConnectMonitor", "mTelephonyMg is null!");
			return;
		}
		mTelephonyMg.listen(new PhoneStateListener(){
			@Override
	        public void onDataConnectionStateChanged(int state) {
	            // When the connectivity service is unavailable, the callback returns without
	            // showing any toast.
	            ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	            if(null == connectivityManager){
	    			Util.log("ConnectMonitor", "connectivityManager is null!");
	    			return;
	    		}
	            // States other than connected and disconnected match no case and show nothing.
	            switch (state) {
	            case TelephonyManager.DATA_CONNECTED:
	                WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	                if (wm.isWifiEnabled()) {
	                    Toast.makeText(mContext, "当前网络为WLAN", Toast.LENGTH_LONG).show();
	                } else {
	                    Toast.makeText(mContext, "使用非WLAN网络", Toast.LENGTH_LONG).show();
	                }
	                break;  
	            case TelephonyManager.DATA_DISCONNECTED:
	            	// Switch cases share one scope, so the wm declared in the connected case is
	            	// reassigned here rather than redeclared.
	            	wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	                if (wm.isWifiEnabled()) {
	                    Toast.makeText(mContext, "当前网络为WLAN", Toast.LENGTH_LONG).show();
	                } else {
	                    Toast.makeText(mContext, "无网络连接", Toast.LENGTH_LONG).show();
	                }
	                break;
	            }  
	        }			
		}, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}
	
	public void start(){
	}
}
