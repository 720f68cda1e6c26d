package com.valrevo.dj.wallpaper;

import android.app.Activity;

/**
 * The base of the wallpaper screens.
 */
public class BaseImgActivity extends Activity {
}
