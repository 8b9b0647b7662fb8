/*
 * Runs a self-update from the main thread, in steps joined by mHandler. onCreate fetches the
 * version JSON from the configured server. onVersion compares its verCode with the installed one
 * and asks the user. download then streams the apk to the download folder on a worker thread, and
 * install hands the file to the package installer. Background code only posts MSG_* messages, and
 * only handleMessage touches dialogs or the progress bar. Every outcome (decline, cancel, failure,
 * up to date, installer started) finishes the activity, which sets no layout of its own.
 */
package com.cyvolio.apad.kankan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.cyvolio.apad.kankan.update.Config;
import com.cyvolio.apad.kankan.util.URLLoader;
import com.cyvolio.apad.kankan.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Asks the update server whether a newer version exists, offers it, downloads the apk and hands
 * it to the installer. With the extra "AutoUpdate" it speaks up only when there is a newer
 * version. The server's ver.json is {"verCode": 2, "verName": "1.1"}.
 */
public class UpdateActivity extends Activity {
	private static final String TAG = "UpdateActivity";

	/**
	 * The default shared preference that points the update server elsewhere than
	 * MainActivity.UPDATE_SERVER, e.g. "http://127.0.0.1:8080/".
	 */
	public static final String UPDATE_SERVER_SETTING = "update_server";

	/**
	 * Message codes posted to mHandler. MSG_VERSION carries the parsed JSON in obj and
	 * MSG_DOWNLOADED carries the apk File; MSG_PROGRESS carries the bytes done in arg1 and the
	 * total in arg2.
	 */
	private static final int MSG_VERSION = 1;
	private static final int MSG_CHECK_FAILED = 2;
	private static final int MSG_PROGRESS = 3;
	private static final int MSG_DOWNLOADED = 4;
	private static final int MSG_DOWNLOAD_FAILED = 5;

	/**
	 * Read once in onCreate; it decides whether the failed-check and up-to-date outcomes close
	 * silently or show a dialog.
	 */
	private boolean mAutoUpdate;
	/**
	 * Set only by download(); the MSG_PROGRESS, MSG_DOWNLOADED and MSG_DOWNLOAD_FAILED cases rely
	 * on it already existing.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Built during activity construction on the main thread, so its messages run there even when
	 * posted from the loader callback or the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A result can arrive after a dialog button or cancel has already called finish();
			// showing a dialog for a finishing activity is avoided by dropping the message.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case MSG_VERSION:
				onVersion((JSONObject) msg.obj);
				break;
			case MSG_CHECK_FAILED:
				if (mAutoUpdate) {
					finish();
				} else {
					showEndDialog("无法连接更新服务器，请稍后再试。");
				}
				break;
			case MSG_PROGRESS:
				// Max goes first because a ProgressBar clamps progress to its current max; with
				// the default 100, 8192 of 500000 bytes would otherwise show as full until the max
				// changed.
				mProgressDialog.setMax(msg.arg2);
				mProgressDialog.setProgress(msg.arg1);
				break;
			case MSG_DOWNLOADED:
				mProgressDialog.dismiss();
				install((File) msg.obj);
				break;
			case MSG_DOWNLOAD_FAILED:
				mProgressDialog.dismiss();
				showEndDialog("新版本下载失败，请稍后再试。");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAutoUpdate = getIntent().getBooleanExtra("AutoUpdate", false);
		String url = getServer() + MainActivity.UPDATE_VERJSON;
		Util.log(TAG, "check " + url);
		new URLLoader().loadUrl(url, new URLLoader.OnLoadFinishedListener() {
			@Override
			public void onFinish(InputStream in) {
				if (in == null) {
					mHandler.sendEmptyMessage(MSG_CHECK_FAILED);
					return;
				}
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Length 0 stops copy from posting MSG_PROGRESS, since no progress dialog
					// exists during the version check.
					copy(in, out, 0);
					in.close();
					// Decoded as UTF-8; a body that isn't a JSON object throws here and takes the
					// failure path below.
					mHandler.obtainMessage(MSG_VERSION,
							new JSONObject(out.toString("UTF-8"))).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_CHECK_FAILED);
				}
			}
		});
	}

	private String getServer() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(
				UPDATE_SERVER_SETTING, MainActivity.UPDATE_SERVER);
	}

	private void onVersion(JSONObject ver) {
		// A missing verCode gives -1, which is never above the installed code, so no update is
		// offered.
		int newCode = ver.optInt("verCode", -1);
		String newName = ver.optString("verName");
		String curName = Config.getVerName(this);
		// Only a strictly higher code offers an update, e.g. server 2 against installed 1; server
		// 1 against installed 1 falls through to the cases below.
		if (newCode > Config.getVerCode(this)) {
			new AlertDialog.Builder(this)
					.setTitle("软件更新")
					.setMessage("当前版本：" + curName + "\n发现新版本：" + newName + "\n是否更新？")
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							download();
						}
					})
					.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setOnCancelListener(mFinishOnCancel)
					.show();
		} else if (mAutoUpdate) {
			finish();
		} else {
			showEndDialog("当前版本：" + curName + "\n已是最新版本。");
		}
	}

	private void download() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("正在下载");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the dialog closes only when the thread reports MSG_DOWNLOADED or
		// MSG_DOWNLOAD_FAILED.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		final String url = getServer() + MainActivity.UPDATE_APKNAME;
		// Same fixed path every time; FileOutputStream truncates an apk left there by an earlier
		// download.
		final File file = new File(MainActivity.UPDATE_DOWNLOAD_PATH, MainActivity.UPDATE_APKNAME);
		new Thread() {
			public void run() {
				try {
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					// Any status other than 200 is thrown, so it reaches the same failure message
					// as a network error.
					if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
						throw new Exception("status " + response.getStatusLine());
					}
					HttpEntity entity = response.getEntity();
					// The folder must exist before FileOutputStream opens the file, or the open
					// fails.
					Util.ensureDir(MainActivity.UPDATE_DOWNLOAD_PATH);
					InputStream in = entity.getContent();
					FileOutputStream out = new FileOutputStream(file);
					// getContentLength is -1 when the server sends no length; copy then posts no
					// progress and the bar stays at zero.
					copy(in, out, (int) entity.getContentLength());
					out.close();
					in.close();
					// Posted only after the output is closed, so the installer receives the whole
					// file.
					mHandler.obtainMessage(MSG_DOWNLOADED, file).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
				}
			}
		}.start();
	}

	/**
	 * Copies the stream; with a known length each block is reported as MSG_PROGRESS.
	 */
	private void copy(InputStream in, OutputStream out, int length) throws Exception {
		// Reads 8 KB blocks until end of stream, and done keeps a running total. For a 20000-byte
		// body the reported values are 8192, 16384 and then 20000.
		byte[] buffer = new byte[8192];
		int done = 0;
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			done += count;
			if (length > 0) {
				mHandler.obtainMessage(MSG_PROGRESS, done, length).sendToTarget();
			}
		}
	}

	private void install(File apk) {
		// An ACTION_VIEW intent with the apk MIME type opens the package installer; NEW_TASK
		// starts it in a task of its own.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Nothing waits for the installer's result, so the activity closes right after starting
		// it.
		finish();
	}

	/**
	 * Shared end screen for every message that ends the update; both its button and cancelling
	 * finish the activity.
	 */
	private void showEndDialog(String message) {
		new AlertDialog.Builder(this)
				.setTitle("软件更新")
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(mFinishOnCancel)
				.show();
	}

	/**
	 * Back or a touch outside cancels a dialog without pressing a button; finishing here keeps the
	 * layout-less activity from staying open with nothing shown.
	 */
	private DialogInterface.OnCancelListener mFinishOnCancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};
}
