// Stand-in for the old AdMob SDK's banner size (an ad service, not rebuilt).
package com.google.ads;

public class AdSize {
	/**
	 * Has no width or height here; the SDK's BANNER is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
