/*
 * Tests WallGridActivity, which shows the images found in DefUtils.strWallLocal, and the
 * WallImgActivity viewer it opens. setUp copies three bundled images there with ages of 300, 10
 * and 100 seconds and adds a text file, then builds the activity, so each test starts from a grid
 * of three. The tests cover the order and cell width, a folder that cannot be listed, paging in
 * the viewer, deleting by long press, and rereading the folder on resume.
 */
package com.valrevo.dj.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrevo.dj.R;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WallGridActivityTest {
	private ActivityController<WallGridActivity> controller;
	private GridView grid;

	/** Copies a bundled wallpaper into the local folder with the given age in seconds. */
	static File wallpaper(String asset, String name, int age) throws Exception {
		// Files.copy without REPLACE_EXISTING throws if the name already exists there.
		File f = new File(DefUtils.strWallLocal, name);
		Files.copy(RuntimeEnvironment.getApplication().getAssets().open(asset), f.toPath());
		// The modification time decides the order: age 10 is the newest, so new.jpg comes first
		// and old.jpg last.
		f.setLastModified(System.currentTimeMillis() - age * 1000L);
		return f;
	}

	@Before
	public void setUp() throws Exception {
		DefUtils.buildAppPaths(RuntimeEnvironment.getApplication());
		wallpaper("blue.jpg", "old.jpg", 300);
		wallpaper("green.jpg", "new.jpg", 10);
		wallpaper("purple.jpeg", "mid.jpeg", 100);
		// A non-image file, which must not appear in the grid.
		new File(DefUtils.strWallLocal, "notes.txt").createNewFile();
		controller = Robolectric.buildActivity(WallGridActivity.class).setup();
		grid = (GridView) controller.get().findViewById(R.id.grid);
	}

	private ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Adapter items are full paths; only the file names are compared.
			names.add(new File((String) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void listsTheImagesNewestFirstAtHalfTheScreenWidth() {
		assertEquals(Arrays.asList("new.jpg", "mid.jpeg", "old.jpg"), names());
		assertTrue(grid.getHeight() > 0);
		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		int width = controller.get().getResources().getDisplayMetrics().widthPixels;
		// Each cell's bitmap is half the screen width less 2 pixels; on a screen 320 pixels wide
		// that is 158.
		assertEquals(width / 2 - 2, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aWallpaperFolderThatCannotBeListedGivesAnEmptyGrid() throws Exception {
		FileUtil.delFolder(DefUtils.strWallLocal);
		// A plain file at the folder's path makes listing fail, and the activity must still start,
		// with an empty grid.
		new File(DefUtils.strWallLocal).createNewFile();
		WallGridActivity empty = Robolectric.buildActivity(WallGridActivity.class).setup().get();
		assertEquals(0, ((GridView) empty.findViewById(R.id.grid)).getAdapter().getCount());
	}

	@Test
	public void tappingACellOpensTheViewerThatMovesThroughTheList() {
		// Position 1 is mid.jpeg in the newest-first order, so the viewer opens in the middle with
		// prev visible.
		shadowOf(grid).performItemClick(1);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(WallImgActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getStringArrayListExtra("img_list").size());

		WallImgActivity viewer = Robolectric.buildActivity(WallImgActivity.class, intent).setup().get();
		View prev = viewer.findViewById(R.id.prev1);
		View next = viewer.findViewById(R.id.next1);
		assertEquals(View.VISIBLE, prev.getVisibility());
		// One step forward reaches old.jpg, the last entry, which hides next.
		next.performClick();
		assertEquals(View.INVISIBLE, next.getVisibility());
		ImageView image = (ImageView) viewer.findViewById(R.id.image);
		// Robolectric records in a decoded bitmap's description the file it came from, which
		// identifies the image shown.
		assertTrue(shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription()
				.contains("old.jpg"));
		prev.performClick();
		// Two steps back reach new.jpg at index 0: prev hides and next shows again.
		prev.performClick();
		assertEquals(View.INVISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	private void longPressFirstAndAnswer(int button) {
		// Calls the listener directly for position 0 (new.jpg) with a null view, so the listener
		// must work without one.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs whatever the pressed button posted to the main thread before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressDeletesOnYesAndKeepsOnCancel() {
		// Cancel keeps the file and all three cells.
		longPressFirstAndAnswer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, grid.getAdapter().getCount());
		longPressFirstAndAnswer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(DefUtils.strWallLocal, "new.jpg").exists());
		assertEquals(Arrays.asList("mid.jpeg", "old.jpg"), names());
	}

	@Test
	public void comingBackReReadsTheFolder() throws Exception {
		wallpaper("blue.jpg", "added.jpg", 0);
		// Pausing and resuming imitates coming back from another screen; the folder is read again,
		// and added.jpg, with age 0, now comes first.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("added.jpg", names().get(0));
		assertEquals(4, names().size());
	}
}
