/*
 * Robolectric checks of the ring previewer. They cover playback and its progress thread, list
 * navigation, the wallpapers shown per ring, delete, and setting a ring as ringtone, notification,
 * alarm or contact ringtone. Each test opens the previewer with a list of empty mp3 files in the
 * version folder. Every player is recorded through ShadowMediaPlayer so its state can be read.
 */
package com.valrevo.dj.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevo.dj.R;
import com.valrevo.dj.Wait;
import com.valrevo.dj.utils.AppPreference;
import com.valrevo.dj.utils.DefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingPreviewerActivityTest {
	/**
	 * Filled by the create listener in the order players are created; playing() looks only at the
	 * first.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private File ringDir;

	@Before
	public void setUp() {
		DefUtils.buildAppPaths(RuntimeEnvironment.getApplication());
		ringDir = new File(DefUtils.strRingPath + "version/1.0/");
		ringDir.mkdirs();
		// Every data source reports 65000 ms, which the screen shows as "1:05".
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private ActivityController<RingPreviewerActivity> open(String... names) throws Exception {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		for (String name : names) {
			HashMap<String, Object> ring = new HashMap<>();
			File f = new File(ringDir, name);
			// An empty name makes an entry whose "_dir" is "" and creates no file, for the case of
			// a missing path.
			if (!name.isEmpty()) {
				new FileOutputStream(f).close();
			}
			ring.put("_dir", name.isEmpty() ? "" : f.getAbsolutePath());
			ring.put("_title", name);
			list.add(ring);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingPreviewerActivity.class)
				.putExtra("cur_index", 0).putExtra("cur_list", list);
		return Robolectric.buildActivity(RingPreviewerActivity.class, intent).setup();
	}

	private static String text(RingPreviewerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean playing() {
		return players.get(0).getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void opensOnTheFirstRingPlaysItAndStopsAndPlaysAgain() throws Exception {
		RingPreviewerActivity a = open("bell.mp3", "tone.mp3").get();
		assertEquals("bell.mp3", text(a, R.id.tv_song_name));
		assertEquals("1:05", text(a, R.id.tvend));
		// The name's container must be laid out below the top of its parent, not at position 0.
		assertTrue(((View) a.findViewById(R.id.tv_song_name).getParent()).getTop() > 0);
		Wait.until(this::playing);
		// The progress label must move past "0:00", which shows that the progress thread updates
		// it.
		Wait.until(() -> !text(a, R.id.tvtime).equals("0:00"));

		a.findViewById(R.id.btnstop).performClick();
		// Stop takes effect at once and brings back the play button.
		assertFalse(playing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnplay).getVisibility());
		a.findViewById(R.id.btnplay).performClick();
		Wait.until(this::playing);
	}

	@Test
	public void closingEndsTheProgressThreadAndReleasesThePlayer() throws Exception {
		ActivityController<RingPreviewerActivity> c = open("a.mp3");
		Wait.until(this::playing);
		// mProgressThread is private, so it is read through reflection to watch it end.
		java.lang.reflect.Field field = RingPreviewerActivity.class.getDeclaredField("mProgressThread");
		field.setAccessible(true);
		Thread progress = (Thread) field.get(c.get());
		Wait.until(progress::isAlive);
		// Closing must release the player, which reaches END, and let the progress thread finish.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		Wait.until(() -> !progress.isAlive());
	}

	@Test
	public void prevAndNextHideAtTheEndsOfTheList() throws Exception {
		RingPreviewerActivity a = open("a.mp3", "b.mp3", "c.mp3").get();
		View prev = a.findViewById(R.id.btn_previewprev);
		View next = a.findViewById(R.id.btn_previewnext);
		// Unlike the image viewer, these buttons use GONE at the ends of the list.
		assertEquals(View.GONE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		next.performClick();
		assertEquals("c.mp3", text(a, R.id.tv_song_name));
		assertEquals(View.GONE, next.getVisibility());
		prev.performClick();
		assertEquals("b.mp3", text(a, R.id.tv_song_name));
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	private static String wallpaper(RingPreviewerActivity a) {
		ImageView image = (ImageView) a.findViewById(R.id.image);
		// Robolectric's shadow bitmap records the file path it was decoded from, which identifies
		// the wallpaper shown.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
	}

	@Test
	public void eachViewShowsTheNextWallpaperAndThePositionIsKept() throws Exception {
		File wallDir = new File(DefUtils.strWallPath + "version/1.0/");
		wallDir.mkdirs();
		// The two images are copied from the app's assets into the version wallpaper folder.
		for (String name : new String[] { "blue.jpg", "green.jpg" }) {
			Files.copy(RuntimeEnvironment.getApplication().getAssets().open(name),
					new File(wallDir, name).toPath());
		}
		// Starting at position 0 fixes which wallpaper appears first.
		AppPreference.putWallPos(0);
		ActivityController<RingPreviewerActivity> c = open("a.mp3", "b.mp3");
		String first = wallpaper(c.get());
		c.get().findViewById(R.id.btn_previewnext).performClick();
		String second = wallpaper(c.get());
		assertNotEquals(first, second);
		c.pause();
		// After pause, a new screen opened on a single ring must again show the first wallpaper.
		assertEquals(first, wallpaper(open("a.mp3").get()));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the dialog's posted work so its effects are visible to the assertions.
		idle();
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndShowsTheNeighbour() throws Exception {
		RingPreviewerActivity a = open("a.mp3", "b.mp3").get();
		a.findViewById(R.id.btn_previewnext).performClick();
		// btnpause acts as delete here: it asks with msg_del before anything is removed.
		a.findViewById(R.id.btnpause).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msg_del), shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(ringDir, "b.mp3").exists());
		assertEquals(a.getString(R.string.msg_del_success), ShadowToast.getTextOfLatestToast());
		// Deleting the last entry moves to its neighbour a.mp3, which is now the end of the list,
		// so next hides.
		assertEquals("a.mp3", text(a, R.id.tv_song_name));
		assertEquals(View.GONE, a.findViewById(R.id.btn_previewnext).getVisibility());

		a.findViewById(R.id.btnpause).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(ringDir, "a.mp3").exists());
		// With the list empty, the navigation, delete and set buttons are all gone.
		assertEquals(View.GONE, a.findViewById(R.id.btn_previewprev).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_previewnext).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnpause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnset).getVisibility());
	}

	@Test
	public void anEmptyListOpensWithNothingToDelete() throws Exception {
		assertEquals(View.GONE, open().get().findViewById(R.id.btnpause).getVisibility());
	}

	@Test
	public void deleteOfAnEntryWithoutPathFailsWithoutDialog() throws Exception {
		RingPreviewerActivity a = open("").get();
		// Clears earlier dialogs so the null check proves that none was shown.
		ShadowDialog.reset();
		a.findViewById(R.id.btnpause).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(a.getString(R.string.msg_del_fail), ShadowToast.getTextOfLatestToast());
	}

	private AlertDialog chooseType(RingPreviewerActivity a, int type) {
		// btnset opens a single-choice dialog whose items 0 to 3 are ringtone, notification, alarm
		// and contact; OK applies the choice.
		a.findViewById(R.id.btnset).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(type);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		return dialog;
	}

	@Test
	public void setCopiesTheRingAndRegistersItWithOnlyItsTypeFlag() throws Exception {
		RingPreviewerActivity a = open("a.mp3").get();
		ShadowContentResolver resolver = shadowOf(a.getContentResolver());
		String[] folders = { "ringtone", "notification", "alarm" };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		int[] tips = { R.string.tip_set_ringtone_success, R.string.tip_set_notification_success,
				R.string.tip_set_alarm_success };
		for (int type = 0; type < 3; type++) {
			chooseType(a, type);
			File copy = new File(ringDir, folders[type] + "/a.mp3");
			assertTrue(copy.isFile());
			// The last insert is the one made by this choice.
			ContentValues values = resolver.getInsertStatements()
					.get(resolver.getInsertStatements().size() - 1).getContentValues();
			assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.Audio.AudioColumns.DATA));
			for (int other = 0; other < 3; other++) {
				// Only the chosen type's flag is true; the other two are false.
				assertEquals(other == type, values.getAsBoolean(flags[other]));
			}
			assertEquals(a.getString(tips[type]), ShadowToast.getTextOfLatestToast());
		}

		// Without the source file the copy fails, and a failure toast appears instead.
		new File(ringDir, "a.mp3").delete();
		chooseType(a, 1);
		assertEquals(a.getString(R.string.tip_set_notification_failed), ShadowToast.getTextOfLatestToast());
	}

	/** Stands in for the phone's contacts. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so the test can read what the activity's update stored. putAll keeps earlier keys
		 * across calls.
		 */
		static final ContentValues updated = new ContentValues();
		static Uri updatedUri;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The values follow the projection order _ID, DISPLAY_NAME that ChooseContactActivity
			// asks for.
			cursor.addRow(new Object[] { 7L, "Alice" });
			return cursor;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			updatedUri = uri;
			updated.putAll(values);
			return 1;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactChoiceAssignsTheRegisteredCopyToThePickedContact() throws Exception {
		// Registers the fake under the contacts authority so that ChooseContactActivity queries
		// and updates it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		RingPreviewerActivity a = open("a.mp3").get();
		chooseType(a, 3);
		// The contact choice reuses the copy in the ringtone folder.
		assertTrue(new File(ringDir, "ringtone/a.mp3").isFile());
		Intent choose = shadowOf(a).getNextStartedActivity();
		assertEquals(ChooseContactActivity.class.getName(), choose.getComponent().getClassName());
		// The chooser gets the registered copy as a content URI in its data.
		assertEquals("content", choose.getData().getScheme());

		ChooseContactActivity contacts = Robolectric.buildActivity(ChooseContactActivity.class, choose)
				.setup().get();
		assertEquals("Alice", ((TextView) contacts.getListView().getChildAt(0)).getText().toString());
		shadowOf(contacts.getListView()).performItemClick(0);
		// Row id 7 becomes the contact URI through withAppendedId.
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/7", Contacts.updatedUri.toString());
		assertEquals(choose.getData().toString(),
				Contacts.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
		assertEquals(a.getString(R.string.success_contact_ringtone), ShadowToast.getTextOfLatestToast());
		assertTrue(contacts.isFinishing());
	}
}
