/*
 * Runs a screen that receives files over Wi-Fi through an HTTP server owned by the bound service.
 * If Wi-Fi is off, it shows a toast and closes at once. Otherwise, once the service is registered,
 * it starts the server with this activity and shows the service's network address. The server's
 * upload callbacks post messages to mWifiLogHandler, which rebuilds a newest-first text log, and
 * they keep wifiTransferList in step. Leaving while that list is non-empty asks for confirmation,
 * and confirming deletes the partial uploads.
 */
package com.cyvolio.apad.kankan;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiTransportActivity extends KankanActivity {
	private final static String TAG = "WifiTransportActivity";

	/**
	 * Relative folder joined to the service's Wi-Fi path, both for reports to the service and for
	 * the stored file_path.
	 */
	private final String WIFI_UPLOAD_PATH = "TDWifi/";

	private TextView mTxtNetAddress;

	private TextView mTxtStateInfo;

	/**
	 * Names of files announced by wifi_file_add_new that have not yet finished or failed; remove
	 * drops only the first matching name, so a repeated name needs one removal per announcement.
	 */
	private ArrayList<String> wifiTransferList = new ArrayList<String>();

	private Button mBtnBack;

	/**
	 * Base folder, copied once from KankanService.mWifiPath in onServiceRegistered and kept across
	 * later registrations.
	 */
	private String mPath = null;

	/**
	 * Log text shown in mTxtStateInfo, newest line first; it stays null until the first
	 * ADD_START_INFO.
	 */
	private String mLogStr = null;
	/**
	 * What codes handled by mWifiLogHandler; each message carries the file name in obj.
	 */
	private static final int ADD_START_INFO = 0;
	private static final int ADD_TRANSPORT_INFO = 1;
	private static final int ADD_END_INFO = 2;
	private static final int ADD_ERROR_INFO = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.wifi_transport);

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, none of the views below are looked up and the activity finishes straight
		// away.
		if (!wm.isWifiEnabled()) {
			Util.log(TAG, "onCreate wm.isWifiEnabled() : " + wm.isWifiEnabled());
			Toast.makeText(
					WifiTransportActivity.this,
					this.getResources().getString(
							R.string.not_wifi_info),
					Toast.LENGTH_LONG).show();
			WifiTransportActivity.this.finish();
		} else {
			mTxtNetAddress = (TextView) findViewById(R.id.txtNetAddress);
			mTxtStateInfo = (TextView) findViewById(R.id.txtStateInfo);
			mTxtStateInfo.setText("");
			mTxtStateInfo.setVerticalScrollBarEnabled(false);
			// The state view scrolls by itself, so a long log stays reachable without a scroll
			// bar.
			mTxtStateInfo.setMovementMethod(ScrollingMovementMethod
					.getInstance());

			mBtnBack = (Button) WifiTransportActivity.this
					.findViewById(R.id.btn_return);
			mBtnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.log(TAG,
							"mBtnBack.setOnClickListener mBtnBack onClick");
					// Unfinished transfers need confirmation before leaving, because leaving
					// deletes them.
					if (!wifiTransferList.isEmpty()) {
						Util
								.log(
										TAG,
										" mBtnBack.setOnClickListener showQuitDialog() wifiTransferList.isEmpty()");
						showQuitDialog();
					} else {
						finish();
					}
				}
			});
		}
	}

    /**
     * Packs the callback and user data into a Bundle and posts it to mWifiHandler, so the native
     * call runs later on that handler's looper thread instead of on the caller's thread.
     */
    public void sendMessage(int callBack, int userData) {
    	Message msg = new Message();
    	Bundle data = new Bundle();
    	
    	data.putInt("CallBack", callBack);
    	data.putInt("UserData", userData);
    	msg.setData(data);	
    	Util.log(TAG, " sendMessage msg : " + msg + " , data : " + data
                + " callBack : " + callBack + " , userData : " + userData);
    	mWifiHandler.sendMessage(msg);
    }
	@Override
	public void onDestroy() {
		Util.log(TAG, "onDestroy");
		super.onDestroy();
	}

	private Handler mWifiHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	        Util.log(TAG, "receive message!");
	    	Bundle data = msg.getData();
        	sendWifiMessageHandler(data.getInt("CallBack"), data.getInt("UserData"));
	    }
	};
	
	/**
	 * Every change to mLogStr and the state view happens here, on the handler's thread, so the
	 * callbacks below never touch views directly.
	 */
	private Handler mWifiLogHandler = new Handler() {
		public void handleMessage(Message msg) {
			String prefix = null;
			String fname = null;
			Util.log(TAG, " mWifiLogHandler msg.what : " + msg.what);
			switch (msg.what) {
			case ADD_START_INFO:
				fname = (String) msg.obj;
				// The new "<prefix>(0%)" line is what later progress, end and error messages
				// search for.
				if (mLogStr == null) {
					mLogStr = "正在传输" + fname + "(0%)\n";
				} else {
					mLogStr = "正在传输" + fname + "(0%)" + "\n" + mLogStr;
				}

				mTxtStateInfo.setText(mLogStr);
				Util.log(TAG, " mWifiLogHandler msg.what ADD_START_INFO mLogStr :" + mLogStr);
				break;
			case ADD_TRANSPORT_INFO:
				fname = (String) msg.obj;
				// This relies on an earlier ADD_START_INFO for the same name having set mLogStr.
				// For example, "正在传输a.mp4(0%)" with arg1 45 becomes "正在传输a.mp4(45%)".
				prefix = "正在传输" + fname;
				Util.log(TAG,"正在传输" + fname);
				// Swap the first "<prefix>(NN%)" entry for the new percentage, wherever it stands
				mLogStr = mLogStr.replaceFirst(
						Pattern.quote(prefix) + "\\(([0-9]{1,2})%\\)", Matcher.quoteReplacement(prefix) + "("
								+ msg.arg1 + "%)");
				Util.log(TAG,prefix + "(" + msg.arg1 + "%)");
				Util.log(TAG,mLogStr);
				mTxtStateInfo.setText(mLogStr);
				Util.log(TAG, " mWifiLogHandler msg.what ADD_TRANSPORT_INFO mLogStr :" + mLogStr);
				break;
			case ADD_END_INFO:
				fname = (String) msg.obj;
				prefix = "正在传输" + fname;
				// After this, the line reads 100%, which the one-or-two-digit pattern no longer
				// matches, so a later run of the same name updates its own newer line.
				mLogStr = mLogStr.replaceFirst(
						Pattern.quote(prefix) + "\\(([0-9]{1,2})%\\)", Matcher.quoteReplacement(prefix) + "("
								+ "100%)");
				// The finished line goes on top, and the in-progress line now reads 100%.
				mLogStr = "传输完毕" + fname + "\n" + mLogStr;
				mTxtStateInfo.setText(mLogStr);
				Util.log(TAG, " mWifiLogHandler msg.what ADD_END_INFO mLogStr :" + mLogStr);
				break;
			case ADD_ERROR_INFO:
				fname = (String) msg.obj;
				prefix = "正在传输" + fname;
				mLogStr = mLogStr.replaceFirst(
						Pattern.quote(prefix) + "\\(([0-9]{1,2})%\\)", Matcher.quoteReplacement(prefix) + "("
								+ "-)");
				// A failed transfer shows "-" in place of its percentage, and a new failure line
				// on top.
				mLogStr = "传输失败" + fname + "\n" + mLogStr;
				mTxtStateInfo.setText(mLogStr);
				Util.log(TAG, " mWifiLogHandler msg.what ADD_ERROR_INFO mLogStr :" + mLogStr);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Records the name as in progress and queues the start line. Any exception, such as a failed
	 * cast, is printed and swallowed, and 0 is returned either way.
	 */
	int wifi_file_add_new(Object file ) {
	    try {
			HTTP_NOTIFY_FILE h_file = (HTTP_NOTIFY_FILE) file;

			wifiTransferList.add(h_file.file_name);
			mWifiLogHandler.obtainMessage(ADD_START_INFO, h_file.file_name)
					.sendToTarget();
			Util.log(TAG, " wifi_file_add_new , h_file.file_name : "
					+ h_file.file_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	int wifi_file_re_new(Object file ) {
		return 0;
	}

	/**
	 * The percentage is recved_size divided by (file_size/100 + 1). For example, 500 of 1000 gives
	 * 500/11 = 45. The +1 keeps files under 100 bytes from dividing by zero and keeps the result
	 * below 100, so it fits the two-digit pattern in the handler.
	 */
	int wifi_file_fresh_state(Object file) {
		HTTP_NOTIFY_FILE h_file = (HTTP_NOTIFY_FILE) file;
		try {
			mWifiLogHandler.obtainMessage(
					ADD_TRANSPORT_INFO,
					h_file.recved_size
							/ (h_file.file_size / 100 + 1),
					0,
					h_file.file_name).sendToTarget();
			Util.log(TAG, " wifi_file_fresh_state fresh:正在传输"
					+ h_file.file_name + "（"
					+ (h_file.recved_size / (h_file.file_size / 100 + 1))
					+ "%）");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * On success, this queues the end line, drops the name from the pending list and reports code
	 * 0 to the service. It then stores a record for the file in the provider, keyed by file name,
	 * with play_time and length starting at 0.
	 */
	int wifi_file_finish(Object file ) {
		Util.log(TAG, "wifi_file_finish start");
		HTTP_NOTIFY_FILE h_file = (HTTP_NOTIFY_FILE) file;
		try {
			mWifiLogHandler.obtainMessage(ADD_END_INFO, h_file.file_name)
					.sendToTarget();
			wifiTransferList.remove(h_file.file_name);
			mService.report_wifi_transfer(0, KankanService.mWifiPath+WIFI_UPLOAD_PATH+h_file.file_name, 0);
			String uri = "content://com.cyvolio.apad.kankan.provider/normal_wifi_record";
			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("file_name", h_file.file_name);
			values.put("file_size", h_file.file_size);
			values.put("file_path", mPath + WIFI_UPLOAD_PATH+h_file.file_name);
			values.put("play_time", 0);
			values.put("length", 0);
			String[] selectionArgs = new String[] { h_file.file_name };
			Cursor c = cr.query(Uri.parse(uri), null, " file_name=?", selectionArgs, null);
			// No row for this name means insert. Otherwise every row with that name is overwritten
			// with the new size and path.
			if (c == null || c.getCount() == 0) {
				cr.insert(Uri.parse(uri), values);
			} else {
				cr.update(Uri.parse(uri), values, " file_name=?", selectionArgs);
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "wifi_file_finish end");
		return 0;
	}

	/**
	 * Works like wifi_file_finish but passes the error code to the service and stores no record.
	 */
	int wifi_file_error(Object file, int error) {
		Util.log(TAG, "wifi_file_error start error : " + error);
		try {
			HTTP_NOTIFY_FILE h_file = (HTTP_NOTIFY_FILE) file;
			Util.log(TAG, "wifi_file_error start ");
			mWifiLogHandler.obtainMessage(ADD_ERROR_INFO, h_file.file_name)
					.sendToTarget();
			wifiTransferList.remove(h_file.file_name);
			mService.report_wifi_transfer(0, KankanService.mWifiPath+WIFI_UPLOAD_PATH+h_file.file_name, error);
			Util.log(TAG, "wifi_file_error file_name : " + h_file.file_name
					+ " , h_file.file_id : " + h_file.file_id
					+ " , h_file.result : " + h_file.result
					+ " , h_file.type : " + h_file.type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "wifi_file_error start ");
		return 0;
	}
	

	@Override
	protected void onServiceRegistered() {
		Util.log(TAG, " onServiceRegistered : null!=mService : " + (null!=mService)+" null == mPath : "+(null == mPath));
		// The activity itself is handed to the server, which presumably delivers the wifi_file_*
		// callbacks to it.
		if (mService != null) {
			if(null == mPath) {
				mPath = KankanService.mWifiPath;
			}
			
			mService.startHttpServer(this);
			mTxtNetAddress.setText(mService.getNetAddr());
			Util.log(TAG, "Wifi Net Address:" + mService.getNetAddr());
		}
	}

	@Override
	protected void onServiceUnregistered() {
		Util.log(TAG, " onServiceUnregistered() ");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		Util.log(TAG, "onKeyDown: " + keyEvent + " , keyCode : "
				+ keyCode);
		// With transfers pending, Back opens the dialog and is consumed. Otherwise the activity
		// finishes and the key still goes on to the superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (!wifiTransferList.isEmpty()) {
				Util.log(TAG, " wifiTransferList.isEmpty()");
				showQuitDialog();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	/**
	 * Every exit path here (the return button, Back and the dialog's OK) ends in this method,
	 * which stops the HTTP server when a service is bound.
	 */
	@Override
	public void finish() {
		Util.log(TAG, "finish start");
		if(mService!=null) {
			mService.stopHttpServer();
		}
        super.finish();
		Util.log(TAG, "finish end");
	}

	/**
	 * Maps indices 0 to 5 to the constants in declaration order; any other index throws a
	 * RuntimeException.
	 */
	enum HTTP_NF_TYPE {
		HNFT_INCOMMING_FILE, HNFT_RECOMMING_FILE, HNFT_RECVED_FILE_DATA, HNFT_RECVED_FILE_RESULT, HNFT_RECVED_READ_ERROR, HNFT_RECVED_WRITE_ERROR;
		public static HTTP_NF_TYPE getHTTP_NF_TYPEFromIndex(int index) {
			switch (index) {
			case 0:
				return HNFT_INCOMMING_FILE;
			case 1:
				return HNFT_RECOMMING_FILE;
			case 2:
				return HNFT_RECVED_FILE_DATA;
			case 3:
				return HNFT_RECVED_FILE_RESULT;
			case 4:
				return HNFT_RECVED_READ_ERROR;
			case 5:
				return HNFT_RECVED_WRITE_ERROR;
			default:
				throw new RuntimeException("Unknown index:" + index);
			}
		}
	}

	/**
	 * OK asks the service to delete the files still listed, under mPath plus the upload folder,
	 * and then finishes even if that throws. Cancel only closes the dialog.
	 */
	private void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				WifiTransportActivity.this);
		builder
				.setMessage(R.string.leave_wifi_transport_activity_info);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
						 	if(wifiTransferList != null && !wifiTransferList.isEmpty()) {							 		
						 		String wifiFilePath = mPath + WIFI_UPLOAD_PATH;
						 		Util.log(TAG, "wifiFilePath = "+ wifiFilePath);
						 		mService.deleteWifiUploadingFile(wifiTransferList, wifiFilePath);
						 	}							
						} catch (Exception e) {
							e.printStackTrace();
						}
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// Passes the queued HTTP server callback on to native code
	public static native void sendWifiMessageHandler(int callBack, int userData);
}
