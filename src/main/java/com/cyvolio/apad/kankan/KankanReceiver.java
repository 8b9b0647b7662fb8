/*
 * Cancels the notification posted under NOTIFY_TAG and NOTIFY_ID whenever any broadcast reaches
 * it, whatever its action. Both the tag and the id must match the values used when the
 * notification was posted.
 */
package com.cyvolio.apad.kankan;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvolio.apad.kankan.util.Util;

public class KankanReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.cyvolio.kankan.NOTIFY_DOWNLOAD_UPDATE";
	public static final int NOTIFY_ID = 810;
	public static final String NOTIFY_TAG = "kankan_receiver";

	private final static String TAG = "KankanReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Util.log(TAG, "Action:" + intent.getAction());

		NotificationManager m_NM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		m_NM.cancel(NOTIFY_TAG, NOTIFY_ID);
	}
}
