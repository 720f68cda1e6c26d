/*
 * End-to-end Robolectric checks of the launch flow and the main screens. They cover the splash
 * with and without storage, the release of bundled files into the per-version folders, the main
 * menu's four destinations and the two stored settings. The paths assume versionName "1.0", and
 * launch waits until the splash starts StartActivity.
 */
package com.valrevo.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.valrevo.dj.ring.RingPreviewerActivity;
import com.valrevo.dj.utils.AppPreference;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.wallpaper.ImageLibrary;
import com.valrevo.dj.wallpaper.WallGridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void withoutStorageTheWarningCannotBeCancelledAndOkEndsTheApp() {
		// With storage unmounted, the splash must show a non-cancellable warning whose OK ends the
		// process.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.title_warning), shadowOf(dialog).getTitle());
		assertEquals(splash.getString(R.string.msg_nosdcard),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(shadowOf(dialog).isCancelable());

		SecurityManager old = System.getSecurityManager();
		// This manager allows every permission so other code keeps working, but it turns
		// System.exit into an exception carrying the status. The test therefore survives the exit
		// call and can check that the status was 0.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs work posted to the main looper, in case the button's action is posted rather
			// than immediate.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so later tests run without the exit trap.
			System.setSecurityManager(old);
		}
		assertTrue(splash.isFinishing());
	}

	/** Launches the app from its launcher; the README's start command runs this test. */
	@Test
	public void launchReleasesTheBundledFilesOncePerVersionAndOpensTheMainMenu() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch(SplashActivity.class);
		// The splash is expected to have put rings and images into separate version folders,
		// sorted by suffix.
		File ringDir = new File(DefUtils.strRingPath + "version/1.0/");
		File wallDir = new File(DefUtils.strWallPath + "version/1.0/");
		assertTrue(new File(ringDir, "bell.mp3").isFile());
		assertTrue(new File(ringDir, "tone.mp3").isFile());
		assertTrue(new File(wallDir, "blue.jpg").isFile());
		assertTrue(new File(wallDir, "purple.jpeg").isFile());
		// An mp3 must not land among the images, which shows the copy filters by suffix.
		assertFalse(new File(wallDir, "bell.mp3").exists());

		// After a released file is deleted, a second launch of the same version must not restore
		// it.
		new File(ringDir, "tone.mp3").delete();
		launch(SplashActivity.class);
		assertFalse(new File(ringDir, "tone.mp3").exists());
	}

	/** The splash of a build whose bupdate is "N". */
	public static class NoUpdateSplash extends SplashActivity {
		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			// A Resources copy over the same assets whose getString answers "N" for
			// R.string.bupdate and returns the real strings for every other id.
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				public String getString(int id) {
					return id == R.string.bupdate ? "N" : super.getString(id);
				}
			};
		}
	}

	@Test
	public void withoutUpdatesAFreshInstallStillReleasesTheBundledFiles() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch(NoUpdateSplash.class);
		assertTrue(new File(DefUtils.strRingPath + "version/1.0/bell.mp3").isFile());
		assertTrue(new File(DefUtils.strWallPath + "version/1.0/blue.jpg").isFile());
	}

	private void launch(Class<? extends SplashActivity> type) {
		SplashActivity splash = Robolectric.buildActivity(type).setup().get();
		// A one-element array lets the lambda store the intent it found.
		Intent[] next = new Intent[1];
		// The splash may start the main menu only after background work or a delay, so this polls
		// rather than reading once.
		Wait.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(StartActivity.class.getName(), next[0].getComponent().getClassName());
		System.out.println("Splash done; the main menu opens: " + next[0].getComponent().getClassName());
	}

	@Test
	public void mainMenuOpensRingsWallpapersLibraryAndSettings() throws Exception {
		// The splash does not run here, so the paths are built directly before the ring folder is
		// filled.
		DefUtils.buildAppPaths(RuntimeEnvironment.getApplication());
		File ringDir = new File(DefUtils.strRingPath + "version/1.0/");
		ringDir.mkdirs();
		new File(ringDir, "a.mp3").createNewFile();
		// note.txt checks that only the mp3 reaches the previewer's list.
		new File(ringDir, "note.txt").createNewFile();
		StartActivity menu = Robolectric.buildActivity(StartActivity.class).setup().get();

		menu.findViewById(R.id.btn_ring).performClick();
		Intent rings = shadowOf(menu).getNextStartedActivity();
		assertEquals(RingPreviewerActivity.class.getName(), rings.getComponent().getClassName());
		assertEquals(0, rings.getIntExtra("cur_index", -1));
		// Unchecked cast: the extra comes back as the serialized list type.
		ArrayList<HashMap<String, Object>> list =
				(ArrayList<HashMap<String, Object>>) rings.getSerializableExtra("cur_list");
		assertEquals(1, list.size());
		assertEquals("a.mp3", list.get(0).get("_title"));
		assertEquals(new File(ringDir, "a.mp3").getAbsolutePath(), list.get(0).get("_dir"));

		menu.findViewById(R.id.btn_wall).performClick();
		assertEquals(WallGridActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btn_more).performClick();
		assertEquals(ImageLibrary.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// clickMenuItem finds the item by the same string-resource id used when it was added.
		assertTrue(shadowOf(menu).clickMenuItem(R.string.menu_set));
		assertEquals(SettingActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsShowAndStoreTheTwoChoices() {
		// Stored opposite to their defaults, so the checkboxes must reflect stored values rather
		// than defaults.
		AppPreference.putIsRingWP(false);
		AppPreference.putIsVibrateRing(true);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBoxPreference ring = (CheckBoxPreference) settings.findPreference("cb_ring");
		CheckBoxPreference vibrate = (CheckBoxPreference) settings.findPreference("cb_vibrate");
		assertFalse(ring.isChecked());
		assertTrue(vibrate.isChecked());

		// Each click toggles its box and writes the new value through.
		ring.performClick(settings.getPreferenceScreen());
		vibrate.performClick(settings.getPreferenceScreen());
		assertTrue(AppPreference.getIsRingWP());
		assertFalse(AppPreference.getIsVibrateRing());

		// A fresh screen reads back what the clicks stored.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(((CheckBoxPreference) settings.findPreference("cb_ring")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("cb_vibrate")).isChecked());
	}
}
