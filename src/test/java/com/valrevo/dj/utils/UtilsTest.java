/*
 * Unit tests for helpers in OtherUtil, FileUtil, XMEnDecrypt and MultiDownloadNew, run under
 * Robolectric so that Bitmap decoding and the app's bundled assets work. Only the last test uses
 * the network; it starts its own WallpaperSite and stops it in a finally block, so the proxy
 * properties are cleared even when an assert fails.
 */
package com.valrevo.dj.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import wallpapersite.WallpaperSite;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void formatDurationGivesMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", OtherUtil.FormatDuration(0));
		// 65 seconds is 1 minute with 5 left over, and the seconds are padded to two digits: 1:05.
		assertEquals("1:05", OtherUtil.FormatDuration(65));
		assertEquals("10:00", OtherUtil.FormatDuration(600));
	}

	@Test
	public void delFolderRemovesTheTreeAndLeavesOtherPathsAlone() throws Exception {
		File dir = Files.createTempDirectory("del").toFile();
		new File(dir, "a/b").mkdirs();
		new File(dir, "a/b/c.txt").createNewFile();
		FileUtil.delFolder(dir.getPath() + "/a");
		assertFalse(new File(dir, "a").exists());
		assertTrue(dir.exists());
		// An empty path must delete nothing; the check is that pom.xml in the working folder is
		// still there.
		FileUtil.delFolder("");
		assertTrue(new File("pom.xml").exists());
	}

	@Test
	public void xmEncodingWorksBytewiseAndIsUndone() {
		// All 256 byte values, so every possible input byte is covered.
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) {
			all[i] = (byte) i;
		}
		byte[] encoded = XMEnDecrypt.XMEncryptString(all);
		assertFalse(Arrays.equals(all, encoded));
		assertArrayEquals(all, XMEnDecrypt.XMDecryptString(encoded));
		// Encoding bytes 100 to 139 on their own gives the same result as that slice of the whole
		// encoding, so in this check a byte's code depends neither on its offset nor on the bytes
		// before it.
		assertArrayEquals(Arrays.copyOfRange(encoded, 100, 140),
				XMEnDecrypt.XMEncryptString(Arrays.copyOfRange(all, 100, 140)));
	}

	@Test
	public void bitmapFromLargeWidthKeepsTheAspect() throws Exception {
		File f = File.createTempFile("wall", ".jpg");
		Files.copy(RuntimeEnvironment.getApplication().getAssets().open("blue.jpg"), f.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Width 100 scales blue.jpg with its aspect kept; a height of 150 means the asset's width
		// and height are in a 2:3 ratio.
		Bitmap bmp = OtherUtil.getBitmapFromLargeWidth(f.getPath(), 100);
		assertEquals(100, bmp.getWidth());
		assertEquals(150, bmp.getHeight());
	}

	@Test
	public void multiDownloadJoinsTheRangesOfItsThreads() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		// 100001 bytes do not split evenly over 3 threads (33333 each with 2 left over), so the
		// test also covers the remainder.
		byte[] data = new byte[100001];
		new java.util.Random(3).nextBytes(data);
		Files.write(new File(site, "big.jpg").toPath(), data);
		WallpaperSite server = new WallpaperSite(site);
		server.useAsProxy();
		try {
			File dir = Files.createTempDirectory("dl").toFile();
			// out/ does not exist yet, so the download must create it before writing the joined
			// file.
			MultiDownloadNew download = new MultiDownloadNew(3, "http://www.wallpapers.example/big.jpg",
					dir + "/out/big.jpg", dir + "/tmp/");
			download.start();
			long end = System.currentTimeMillis() + 10000;
			// start returns at once; progress is polled every 20 ms with a 10 second limit, so a
			// stuck download fails the asserts instead of hanging.
			while (download.getPercntInt() < 100 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(100, download.getPercntInt());
			// The total must be the full 100001 bytes, and the joined file must match the source
			// byte for byte.
			assertEquals(data.length, download.getFileDownloadTotal());
			assertArrayEquals(data, Files.readAllBytes(new File(dir, "out/big.jpg").toPath()));
		} finally {
			server.stop();
		}
	}
}
