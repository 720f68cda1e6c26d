/*
 * Holds the app's storage layout as static strings that stay "" until buildAppPaths runs, so every
 * user of these paths depends on that call coming first. getAppVersion supplies the versionName
 * that names the per-version ring folder.
 */
package com.valrevo.dj.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage, each ending in "/", and its version name.
 */
public class DefUtils {
	public static String strRingPath = "";
	public static String strWallPath = "";
	public static String strWallLocal = "";
	public static String strWallDownload = "";
	public static String strWallTemp = "";

	/**
	 * Sets the folders under the external storage directory and creates them.
	 */
	public static void buildAppPaths(Context context) {
		// All folders hang off "valrevodj" in external storage. strWallPath is not created
		// directly; it exists as the parent of local, download and temp.
		String strRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "valrevodj" + File.separator;
		strRingPath = strRoot + "ring" + File.separator;
		strWallPath = strRoot + "wallpaper" + File.separator;
		strWallLocal = strWallPath + "local" + File.separator;
		strWallDownload = strWallPath + "download" + File.separator;
		strWallTemp = strWallPath + "temp" + File.separator;
		// mkdirs returns false when the folder already exists, and the result is ignored, so
		// calling buildAppPaths again changes nothing.
		FileUtil.createFolders(strRingPath);
		FileUtil.createFolders(strWallLocal);
		FileUtil.createFolders(strWallDownload);
		FileUtil.createFolders(strWallTemp);
	}

	/**
	 * The manifest's versionName, or "" when it cannot be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
