/*
 * Keeps two flags and an int position in one private preferences file, with defaults true, false
 * and 0, behind static getters and setters.
 */
package com.valrevo.dj.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. As the manifest's application class it is created before any
 * screen, and hands them its SharedPreferences.
 */
public class AppPreference extends Application {
	/**
	 * Null until onCreate runs, so any getter or setter called earlier throws
	 * NullPointerException.
	 */
	private static SharedPreferences mPrefs;

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = getSharedPreferences("app_preference", Context.MODE_PRIVATE);
	}

	public static boolean getIsRingWP() {
		return mPrefs.getBoolean("is_ring_wp", true);
	}

	public static void putIsRingWP(boolean bValue) {
		// commit writes synchronously, so the value is stored before the call returns.
		mPrefs.edit().putBoolean("is_ring_wp", bValue).commit();
	}

	public static boolean getIsVibrateRing() {
		return mPrefs.getBoolean("is_vibrate_ring", false);
	}

	public static void putIsVibrateRing(boolean bValue) {
		mPrefs.edit().putBoolean("is_vibrate_ring", bValue).commit();
	}

	public static int getWallPos() {
		return mPrefs.getInt("wall_pos", 0);
	}

	public static void putWallPos(int iPos) {
		mPrefs.edit().putInt("wall_pos", iPos).commit();
	}
}
