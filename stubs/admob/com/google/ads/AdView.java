// Stand-in for the old AdMob SDK's banner (an ad service, not rebuilt): a View that shows nothing and takes no room.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	/**
	 * Does nothing here; the SDK's loadAd fetches an ad and shows it.
	 */
	public void loadAd(AdRequest request) {
	}
}
