/*
 * Asks PackageManager for the installed package's info on every call, with no caching.
 * UpdateActivity compares the code with the server's, and Util appends the name to page URLs.
 */
package com.cyvolio.apad.kankan.update;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.cyvolio.apad.kankan.util.Util;

/**
 * The installed version, as the manifest gives it.
 */
public class Config {
	private static final String TAG = "Config";

	/**
	 * -1 when the package can't be read.
	 */
	public static int getVerCode(Context context) {
		try {
			// Flags 0 request no extra package data; only the version fields are read.
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Util.log(TAG, e.getMessage());
			return -1;
		}
	}

	/**
	 * "" when the package can't be read.
	 */
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Util.log(TAG, e.getMessage());
			return "";
		}
	}
}
