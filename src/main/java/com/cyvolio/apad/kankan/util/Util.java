/*
 * Static helpers with no shared state. Each call reads the platform afresh, so results such as the
 * SD card state or free space can differ between calls.
 */
package com.cyvolio.apad.kankan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cyvolio.apad.kankan.R;
import com.cyvolio.apad.kankan.update.Config;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: logging, toasts, the SD card, dates and the page URL suffix.
 */
public class Util {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * Shows the toast near the top right corner, moved in by the given offsets.
	 */
	public static void showToast(Context context, String text, int duration,
			int xOffset, int yOffset) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.TOP | Gravity.RIGHT, xOffset, yOffset);
		toast.show();
	}

	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static String getSDCardDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static long getTotalExternalMemorySize() {
		StatFs stat = new StatFs(getSDCardDir());
		// Long arithmetic avoids int overflow on large cards: 2,000,000 blocks of 4096 bytes is
		// 8,192,000,000 bytes.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long getAvailableExternalMemorySize() {
		StatFs stat = new StatFs(getSDCardDir());
		// Counts only the blocks available to apps, which can be fewer than the free blocks.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static void ensureDir(String path) {
		File dir = new File(path);
		// mkdirs also creates every missing parent, e.g. a/b/c when only a exists.
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Returns true only when the file did not exist and was created now.
	 */
	public static boolean ensureFile(String path) {
		try {
			// Parent folders are not created; a missing parent makes createNewFile throw
			// IOException, which returns false here.
			return new File(path).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getDate() {
		// Locale.US keeps the digits ASCII whatever the device language is.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * Fixed-width and most significant part first, so the text sorts in time order.
	 */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
				.format(new Date());
	}

	/**
	 * Milliseconds as "hh:mm:ss".
	 */
	public static String mToStr(int ms) {
		// Integer division drops the sub-second part: 3723500 ms gives 3723 s, which prints as
		// 01:02:03. Hours are not wrapped, so 100 hours prints 100:00:00.
		int seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600,
				seconds / 60 % 60, seconds % 60);
	}

	public static Bitmap createBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static void startRefresh(Context context, ImageButton button) {
		// The animation is loaded anew on each call and runs on the button until stopRefresh
		// clears it.
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.refresh_anim);
		button.startAnimation(animation);
	}

	public static void stopRefresh(ImageButton button) {
		button.clearAnimation();
	}

	/**
	 * Tells the pages which client asks; appended to URLs that already carry a query.
	 */
	public static String getUrlPF(Context context) {
		// The version name is read from the package on each call; when it can't be read, the URL
		// ends in "ver=" with nothing after it.
		return "&pf=" + PartnerID.getPartnerId() + "&ver="
				+ Config.getVerName(context);
	}
}
