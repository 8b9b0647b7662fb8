package com.cyvolio.apad.kankan.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class URLLoader {
	private static final String TAG = "URLLoader";
	/**
	 * onFinish runs on the loader thread and may receive null.
	 */
	public interface OnLoadFinishedListener{
		public void onFinish(InputStream instream);
	}

	public void loadUrl(String url, OnLoadFinishedListener listener){
		Util.log(TAG, "loadUrl:" + url);
		urlGet(url, null, listener);
	}
	
	public void loadUrl(String url, Handler listener){
		Util.log(TAG, "loadUrl:" + url);
		urlGet(url, listener, null);
	}
	
	/**
	 * The runnable is given its own Thread before start, so it can clear that reference when it
	 * finishes.
	 */
	private void urlGet(String url, Handler hListener, OnLoadFinishedListener oListener){
		UrlLoadThread runnable = new UrlLoadThread();
		Thread thread = new Thread(runnable);
		runnable.setUrl(url, hListener, oListener, thread);
		thread.start();
	}
	
	private class UrlLoadThread implements Runnable{
		private String mUrl;
		private Thread mThread;
		private Handler mHListener;
		private OnLoadFinishedListener mOListener;
		
		public void setUrl(String url, Handler hListener, OnLoadFinishedListener oListener, Thread thread){
			mUrl = url;
			mThread = thread;
			mHListener = hListener;
			mOListener = oListener;
		}
		
		@Override
		public void run() {
			InputStream is = null;
			HttpGet httpGet = new HttpGet(mUrl);
			HttpClient httpClient = new DefaultHttpClient();
			if (mUrl.startsWith("http://") || mUrl.startsWith("https://")){
				try{
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// Only status 200 yields a stream; any other status, such as 404, delivers
					// null.
					if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){
						HttpEntity httpEntity = httpResponse.getEntity();
						is = httpEntity.getContent();
						Util.log(TAG, "HttpStatus.SC_OK");
					}else{
						Util.log(TAG, "Not HttpStatus.SC_OK");
					}
						
				}catch(ClientProtocolException e){  
		            e.printStackTrace();
		        }catch (IOException e){   
		        	e.printStackTrace();
		        }   
			}else{
				// For example, /sdcard/list.xml is opened as a buffered file stream, and a missing
				// file delivers null.
				File file = new File(mUrl);
				try {
					is = new BufferedInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		
			Util.log(TAG, "mOListener : " + mOListener);
			// When both listeners are set, the callback takes precedence.
			if (mOListener != null){
				mOListener.onFinish(is);
			}else{
				// Reached only when no callback was set, so the Handler passed to loadUrl must not
				// be null. The stream travels in msg.obj to the handler's thread.
				Message msg = mHListener.obtainMessage();
				msg.obj = is;
				msg.sendToTarget();
			}
			mThread = null;
		}
		
	}
	
}
