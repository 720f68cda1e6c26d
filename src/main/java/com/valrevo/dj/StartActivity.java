/*
 * The app's main menu: three buttons open the ring previewer, the local wallpaper grid and the
 * online library, and one options item opens the settings. The ring list is rebuilt from the
 * version folder under DefUtils.strRingPath on every tap, so the DefUtils paths must be built
 * before this screen is used.
 */
package com.valrevo.dj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valrevo.dj.ring.RingPreviewerActivity;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.wallpaper.ImageLibrary;
import com.valrevo.dj.wallpaper.WallGridActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main menu: rings, local wallpapers and the online library; its options menu opens the
 * settings.
 */
public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViewById(R.id.btn_ring).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, RingPreviewerActivity.class);
				intent.putExtra("cur_index", 0);
				// The list is built at click time, so files added or deleted since the screen
				// opened are reflected. The previewer always starts at index 0.
				intent.putExtra("cur_list", getRings());
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_wall).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, WallGridActivity.class));
			}
		});
		findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, ImageLibrary.class));
			}
		});
	}

	/**
	 * The .mp3 files that the splash released for this version, each with "_dir" and "_title".
	 */
	private ArrayList<HashMap<String, Object>> getRings() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// replaceAll strips every space in the whole path, not just in the version, so a
		// versionName "1.0 b" looks in "version/1.0b/".
		File fDir = new File((DefUtils.strRingPath + "version" + File.separator + strVersion
				+ File.separator).replaceAll(" ", ""));
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// listFiles gives null when the folder is missing or unreadable, and that yields an empty
		// list. Its order is not guaranteed, so neither is the order of the list.
		File[] fSubs = fDir.listFiles();
		if (fSubs != null) {
			for (File f : fSubs) {
				// Subfolders are skipped. The extension check ignores case, so "A.MP3" is kept.
				if (f.isFile() && f.getName().toLowerCase().endsWith(".mp3")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("_dir", f.getAbsolutePath());
					map.put("_title", f.getName());
					list.add(map);
				}
			}
		}
		return list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the item id, and onOptionsItemSelected compares
		// against it.
		menu.add(Menu.NONE, R.string.menu_set, Menu.NONE, R.string.menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.menu_set) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
