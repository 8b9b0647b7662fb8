/*
 * Wraps four native methods behind a start/stop guard. start first copies the bundled assets into
 * strRootPath, then calls the native init and startserver with the activity and all three paths.
 * stop calls stopserver only while the started flag is set.
 */
package com.cyvolio.apad.kankan.service;

import android.content.Context;

import com.cyvolio.apad.kankan.util.AssetFiles;
import com.cyvolio.apad.kankan.util.Util;

public class WifiEngine {
	
	private Context mContext;
	private static final String TAG = "WifiEngine";
	/**
	 * Set only after startserver returns and cleared by stop. A second start without a stop only
	 * logs and does nothing.
	 */
	private boolean mIsInit;
	public WifiEngine(Context context){
		mContext = context;
	}
	
	/*
	 * 参数说明：
	 * 1. hometemppath 传给引擎的主目录路径
	 * 
	 * 2. strRootPath 资源目录，启动前会把 apk 的 assets 中的资源文件（html，jpg，js。。）拷贝到这里
	 * 
	 * 3. download_path 指下载保存目录。
	 * */
	
	public void start(Object activity,String hometemppath, String strRootPath,String download_path) {
		Util.log(TAG, " start homepath : " + hometemppath + 
					" , respath : " + strRootPath + " , downloadpath : " + download_path 
					+ " , mIsInit : " + mIsInit);
		if(!mIsInit)
		{
			AssetFiles assetfile = new AssetFiles();
			// Runs before the native calls so that strRootPath already holds the resources when
			// startserver receives it. copyResource skips the copy when its marker file already
			// exists.
			assetfile.copyResource(mContext.getAssets(), strRootPath);
			Util.log(TAG, "Start Wifi Engine!");
			init();
			startserver(activity,hometemppath,strRootPath,download_path);
			mIsInit = true;
		}
		Util.log(TAG, "start start");
	}
	
	public void stop()
	{
		Util.log(TAG, "stop start mIsInit : " + mIsInit);
		if(mIsInit)
		{
			Util.log(TAG, "Stop Wifi Engine!");
			stopserver();
			mIsInit = false;
		}
	}
	
	public String getNetAddr()
	{
		Util.log(TAG, " getNetAddr start");
		// This does not check mIsInit, so the native query runs whether or not start was called.
		return getnetaddr(); 
	}
	
	private native void init();
	private native void startserver(Object activity,String hometemppath,String strRootPath, String download_path);
	private native void stopserver();
	private native String getnetaddr();
}
