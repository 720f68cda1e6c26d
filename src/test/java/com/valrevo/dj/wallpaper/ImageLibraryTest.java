/*
 * Drives the ImageLibrary activity and the GridActivity it opens under Robolectric, against a
 * WallpaperSite that serves a temporary folder under wallpaperall/. setUp mounts external storage,
 * builds the app paths and places index1.html before the activity is built, because the activity
 * loads that page on creation. A tap in the page is imitated by calling clickOnAndroid on the
 * JavaScript bridge named zhuazhua, with a category URL and a file name joined by |||. Downloads
 * run on other threads, so the tests wait with Wait.until and idle the main looper before checking
 * dialogs and started activities.
 */
package com.valrevo.dj.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;

import com.valrevo.dj.R;
import com.valrevo.dj.Wait;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.utils.Protocals;
import com.valrevo.dj.utils.XMEnDecrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import wallpapersite.WallpaperSite;

@RunWith(RobolectricTestRunner.class)
public class ImageLibraryTest {
	static final String ROOT = "http://www.wallpapers.example/wallpaperall/";
	private File site;
	private WallpaperSite server;
	private ImageLibrary library;

	/** Puts a file on the wallpaper site. */
	static File put(File site, String path, byte[] data) throws Exception {
		// The path is taken relative to wallpaperall/, matching ROOT, and the bytes are written as
		// given, so callers must encode index files themselves.
		File f = new File(site, "wallpaperall/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static byte[] asset(String name) throws Exception {
		// Gives real image bytes that Android can decode, which the grid covers need.
		return RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes();
	}

	@Before
	public void setUp() throws Exception {
		// Set first so that buildAppPaths and the activity both see the storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DefUtils.buildAppPaths(RuntimeEnvironment.getApplication());
		site = Files.createTempDirectory("site").toFile();
		// Must exist before the activity is built, since the first test expects ROOT + index1.html
		// to be loaded at once.
		put(site, "index1.html", "<html></html>".getBytes());
		server = new WallpaperSite(site);
		server.useAsProxy();
		// setup runs create, start and resume, so the WebView has loaded its page before any test
		// begins.
		library = Robolectric.buildActivity(ImageLibrary.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private WebView web() {
		return (WebView) library.findViewById(R.id.web);
	}

	/** What the page's script does on a tap. */
	private void click(String param) throws Exception {
		// The bridge's type is not imported here, so clickOnAndroid is found and called by
		// reflection, with setAccessible in case the class or method is not public.
		Object bridge = shadowOf(web()).getJavascriptInterface("zhuazhua");
		Method method = bridge.getClass().getDeclaredMethod("clickOnAndroid", String.class);
		method.setAccessible(true);
		method.invoke(bridge, param);
	}

	@Test
	public void opensTheSiteWithScriptAndBridgeAndRefreshReloads() {
		assertEquals(ROOT + "index1.html", shadowOf(web()).getLastLoadedUrl());
		// The ad layout must be placed below other views, with a top greater than zero.
		assertTrue(library.findViewById(R.id.adlayout).getTop() > 0);
		assertTrue(web().getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(web()).getJavascriptInterface("zhuazhua"));
		assertTrue(shadowOf(library).clickMenuItem(R.id.refresh));
		// The refresh menu item reloads the current page once instead of loading a new URL.
		assertEquals(1, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void clickDownloadsTheFileWithProgressThenOpensTheCategory() throws Exception {
		// 300000 random bytes, so the saved file can be compared byte for byte with what the site
		// served.
		byte[] data = new byte[300000];
		new java.util.Random(1).nextBytes(data);
		put(site, "sets/pic.jpg", data);
		// The tap is made on a separate thread because WebView calls JavaScript bridge methods off
		// the main thread; the main looper is then idled to run what the bridge posted, such as
		// showing the progress dialog.
		Thread bridge = new Thread(() -> {
			try {
				click(ROOT + "sets/cat/|||pic.jpg");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		bridge.start();
		bridge.join();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		Intent[] grid = new Intent[1];
		// The grid activity starts only after the download ends, so the test polls for it; the
		// one-slot array lets the lambda hand the Intent back.
		Wait.until(() -> (grid[0] = shadowOf(library).getNextStartedActivity()) != null);
		// For the tap sets/cat/|||pic.jpg the file is fetched from ROOT + sets/pic.jpg, beside the
		// category folder rather than inside it, and saved at that same relative path under
		// strWallDownload.
		File local = new File(DefUtils.strWallDownload + "sets/pic.jpg");
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		assertEquals(GridActivity.class.getName(), grid[0].getComponent().getClassName());
		assertEquals(ROOT + "sets/cat/", grid[0].getStringExtra("url"));
		// The bookmark joins the category's last folder name, the category URL and the local file
		// path with |||.
		assertEquals("cat|||" + ROOT + "sets/cat/|||" + DefUtils.strWallDownload + "sets/pic.jpg",
				grid[0].getStringExtra("bookmark"));
		assertFalse(progress.isShowing());

		// A second tap for a file already on disk opens the category straight away on the calling
		// thread, with no waiting.
		click(ROOT + "sets/cat/|||pic.jpg");
		assertEquals(ROOT + "sets/cat/", shadowOf(library).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void aFileNameLeavingTheDownloadFolderOrAnotherSiteIsRefused() throws Exception {
		put(site, "x.jpg", new byte[10]);
		// A name with ../ segments must not open a category or write a file outside the download
		// folder, such as at strWallPath + x.jpg.
		click(ROOT + "sets/cat/|||../../x.jpg");
		// The dialog closing marks the end of the attempt, after which nothing may have been
		// started.
		Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(library).getNextStartedActivity());
		assertFalse(new File(DefUtils.strWallPath + "x.jpg").exists());

		// A category URL on a host other than ROOT's is refused the same way.
		click("http://elsewhere.example/wallpaperall/cat/|||x.jpg");
		Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(library).getNextStartedActivity());
	}

	/** Clicks and waits for the polling thread of the download that this starts. */
	private Thread polling(String param) throws Exception {
		// tdDownload is cleared first so that the wait below sees the polling thread started by
		// this tap, not one left over from an earlier tap.
		Field field = ImageLibrary.class.getDeclaredField("tdDownload");
		field.setAccessible(true);
		field.set(library, null);
		click(param);
		Wait.until(() -> {
			try {
				return field.get(library) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return (Thread) field.get(library);
	}

	@Test
	public void aFailedDownloadEndsByItselfAndBackEndsAStalledOne() throws Exception {
		// A file the site does not have: the polling thread must end and the dialog close without
		// any back press.
		Thread failed = polling(ROOT + "sets/cat/|||never-there.jpg");
		Wait.until(() -> !failed.isAlive() && !ShadowDialog.getLatestDialog().isShowing());

		// The socket is bound but never accepts or answers, so with the proxy port moved to it the
		// download connects and then stalls.
		try (ServerSocket silent = new ServerSocket(0)) {
			// This port stays set until tearDown, where server.stop clears both proxy properties.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			Thread stalled = polling(ROOT + "sets/cat/|||pic.jpg");
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			// Back must close the dialog at once and also end the polling thread, which the next
			// wait checks.
			library.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertFalse(progress.isShowing());
			Wait.until(() -> !stalled.isAlive());
		}
		// Runs anything the ended threads posted; no category may have started after either
		// download.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(library).getNextStartedActivity());
	}

	@Test
	public void categoryGridShowsTheCoversAndOpensImagesAndSubCategories() throws Exception {
		// Three records: Sea and Sky are images, More sea is a folder; the index goes on the site
		// encoded, as the app expects.
		String index = "<Name>Sea</Name><Type>Img</Type><CoverImg>a.jpg</CoverImg><Category>cat</Category>\n"
				+ "<Name>More sea</Name><Type>Fold</Type><CoverImg>f.jpg</CoverImg><Category>cat</Category>\n"
				+ "<Name>Sky</Name><Type>Img</Type><CoverImg>b.jpg</CoverImg><Category>cat</Category>\n";
		put(site, "cat/index.xml", XMEnDecrypt.XMEncryptString(index.getBytes("utf-8")));
		// Real images from the assets, so the covers decode into drawables.
		put(site, "cat/a.jpg", asset("blue.jpg"));
		put(site, "cat/f.jpg", asset("green.jpg"));
		put(site, "cat/b.jpg", asset("purple.jpeg"));

		Intent intent = new Intent(library, GridActivity.class).putExtra("url", ROOT + "cat/");
		GridActivity activity = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		// Covers load in the background, so the test waits until all three cells are there.
		Wait.until(() -> grid.getAdapter().getCount() == 3);
		String local = DefUtils.strWallLocal + "cat/";
		// Covers are cached under strWallLocal at the category's relative path, cat/ here.
		assertArrayEquals(asset("purple.jpeg"), Files.readAllBytes(new File(local + "b.jpg").toPath()));
		assertNotNull(((android.widget.ImageView) grid.getAdapter().getView(2, null, grid)).getDrawable());

		// Position 2 is Sky; the viewer list holds only the image entries (a.jpg and b.jpg, not
		// the folder's f.jpg), so Sky is index 1 in it.
		shadowOf(grid).performItemClick(2);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallImgActivity.class.getName(), viewer.getComponent().getClassName());
		ArrayList<String> images = new ArrayList<>();
		images.add(local + "a.jpg");
		images.add(local + "b.jpg");
		assertEquals(images, viewer.getStringArrayListExtra("img_list"));
		assertEquals(1, viewer.getIntExtra("img_pos", -1));

		shadowOf(grid).performItemClick(1);
		Intent sub = shadowOf(activity).getNextStartedActivity();
		assertEquals(GridActivity.class.getName(), sub.getComponent().getClassName());
		// The folder's name, its space written as %20, is appended to the category URL with a
		// trailing slash.
		assertEquals(ROOT + "cat/More%20sea/", sub.getStringExtra("url"));
	}
}
