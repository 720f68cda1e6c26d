/*
 * Releases bundled root assets to storage, filtered by file suffix.
 */
package com.valrevo.dj.utils;

import android.content.res.AssetManager;

import java.io.IOException;

public class AUtil {

	/**
	 * Copies each asset of the root folder whose name ends with strSuffix, ignoring case, into
	 * strDestDir under its own name.
	 */
	public static void copyAssets(AssetManager as, String strDestDir, String strSuffix) {
		try {
			for (String strName : as.list("")) {
				if (strName.toLowerCase().endsWith(strSuffix.toLowerCase())) {
					// strDestDir must end with a separator because the name is appended directly.
					// A single IOException stops the remaining copies.
					FileUtil.copy(as.open(strName), strDestDir + strName);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
