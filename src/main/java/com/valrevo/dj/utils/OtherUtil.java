/*
 * Formatting and image-decoding helpers used by the screens.
 */
package com.valrevo.dj.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class OtherUtil {

	/**
	 * Seconds as "m:ss", so 65 gives "1:05".
	 */
	public static String FormatDuration(int iSeconds) {
		return String.format("%d:%02d", iSeconds / 60, iSeconds % 60);
	}

	/**
	 * The image decoded down to iWidth pixels wide with its aspect kept, or null when it cannot be
	 * decoded.
	 */
	public static Bitmap getBitmapFromLargeWidth(String strFile, int iWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strFile, options);
		if (options.outWidth <= 0 || iWidth <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		// The first pass read only the size. The integer ratio sets the subsampling: 2000 pixels
		// wide to 540 gives 3, and the decoder may round this down to a power of two.
		options.inSampleSize = Math.max(1, options.outWidth / iWidth);
		Bitmap bmp = BitmapFactory.decodeFile(strFile, options);
		if (bmp == null) {
			return null;
		}
		// Height follows the sampled bitmap's aspect ratio: 1000 by 1500 scaled to 540 wide gives
		// 810.
		int iHeight = Math.max(1, bmp.getHeight() * iWidth / bmp.getWidth());
		return Bitmap.createScaledBitmap(bmp, iWidth, iHeight, true);
	}
}
