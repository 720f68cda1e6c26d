/*
 * Exercises Protocals against a WallpaperSite that serves a temporary folder and is reached
 * through the JVM's HTTP proxy settings, so requests for the app's own wallpapers.example URLs
 * read local files. setUp builds the app paths, points the static Protocals.strHomeRootURL at ROOT
 * and starts the server before each test, and tearDown stops it. The put helper writes index files
 * through XMEnDecrypt.XMEncryptString, the form the tests expect both on the site and in the local
 * cache. The tests cover parsing and caching category indexes, decoding GB2312 pages, saving
 * binary downloads, and storing downloaded text encoded.
 */
package com.valrevo.dj.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import wallpapersite.WallpaperSite;

@RunWith(RobolectricTestRunner.class)
public class ProtocalsTest {
	private static final String ROOT = "http://www.wallpapers.example/wallpaperall/";
	private final Protocals protocals = Protocals.getInstance();
	private File site;
	private WallpaperSite server;

	@Before
	public void setUp() throws Exception {
		DefUtils.buildAppPaths(RuntimeEnvironment.getApplication());
		// Set before every test because strHomeRootURL is static and outlives each test instance.
		Protocals.strHomeRootURL = ROOT;
		site = Files.createTempDirectory("site").toFile();
		server = new WallpaperSite(site);
		// Must come after the constructor, since the port it puts in the proxy properties is the
		// one the server has just bound; from here on, plain HTTP from this JVM reaches the temp
		// folder.
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		// stop also clears both proxy properties, so later tests do not send requests to a closed
		// port.
		server.stop();
	}

	private void put(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		// The parent folders are created first because Files.write does not create them.
		Files.write(file.toPath(), XMEnDecrypt.XMEncryptString(text.getBytes("utf-8")));
	}

	@Test
	public void getCategoriesParsesTheSiteIndexAndCachesIt() throws Exception {
		// The third record breaks its line after Name, and the test expects that record to be
		// dropped, so two albums come back, not three.
		put(new File(site, "wallpaperall/cat/index.xml"),
				"<Name>Blue sky</Name><Type>fold</Type><CoverImg>a.jpg</CoverImg><Category>Nature</Category>\n"
				+ "<Name>Sea</Name><Type>Img</Type><CoverImg>b.jpg</CoverImg><Category>Water</Category>\n"
				+ "<Name>Broken</Name>\n<Type>Img</Type><CoverImg>c.jpg</CoverImg><Category>x</Category>\n");
		List<Protocals.Album> albums = protocals.getCategories(ROOT + "cat/");
		assertEquals(2, albums.size());
		// Spaces in a name come back as %20, so "Blue sky" becomes "Blue%20sky".
		assertEquals("Blue%20sky", albums.get(0).name);
		// A Type of fold sets bIcon, while Img leaves it false, as the second album shows.
		assertTrue(albums.get(0).bIcon);
		assertEquals("a.jpg", albums.get(0).image);
		assertEquals("Nature", albums.get(0).category);
		assertFalse(albums.get(1).bIcon);
		// The fetched index is expected to be copied under strWallLocal at the same relative path
		// it has below ROOT.
		assertTrue(new File(DefUtils.strWallLocal + "cat/index.xml").isFile());
	}

	@Test
	public void getCategoriesPrefersTheCachedIndexAndIsEmptyWithoutAny() throws Exception {
		// The cached copy and the site copy differ only in Name, so the returned name shows which
		// one was read.
		put(new File(DefUtils.strWallLocal + "cat/index.xml"),
				"<Name>Local</Name><Type>Img</Type><CoverImg>a.jpg</CoverImg><Category>c</Category>");
		put(new File(site, "wallpaperall/cat/index.xml"),
				"<Name>Remote</Name><Type>Img</Type><CoverImg>a.jpg</CoverImg><Category>c</Category>");
		assertEquals("Local", ((Protocals.Album) protocals.getCategories(ROOT + "cat/").get(0)).name);

		// A category with neither a cached nor a remote index gives an empty list, and no cache
		// file is written for it.
		assertTrue(protocals.getCategories(ROOT + "none/").isEmpty());
		assertFalse(new File(DefUtils.strWallLocal + "none/index.xml").exists());
	}

	@Test
	public void getWebContentReadsGb2312TextOrGivesNull() throws Exception {
		File page = new File(site, "page.html");
		// Written in GB2312 with a bare newline; getWebContent is expected to decode it and end
		// every line, the last one included, with CRLF.
		Files.write(page.toPath(), "壁纸\n铃声".getBytes("GB2312"));
		assertEquals("壁纸\r\n铃声\r\n", protocals.getWebContent("http://www.wallpapers.example/page.html"));
		// A 404 from the site gives null, not an empty string.
		assertNull(protocals.getWebContent("http://www.wallpapers.example/missing.html"));
	}

	@Test
	public void getWebContentSavesTheBytesAndGivesNullWhenItCannot() throws Exception {
		byte[] data = new byte[5000];
		new java.util.Random(2).nextBytes(data);
		Files.write(new File(site, "img.jpg").toPath(), data);
		String local = DefUtils.strWallTemp + "got/img.jpg";
		// The folder got/ does not exist yet, so the call must create it, save the bytes and
		// return the same bytes.
		assertArrayEquals(data, protocals.getWebContent("http://www.wallpapers.example/img.jpg", local));
		assertArrayEquals(data, Files.readAllBytes(new File(local).toPath()));

		// A missing remote file gives null and also leaves nothing at local, although the previous
		// call had saved a file there.
		assertNull(protocals.getWebContent("http://www.wallpapers.example/missing.jpg", local));
		assertFalse(new File(local).exists());

		// A plain file where the parent folder should be makes the local path unwritable, and
		// getWebContent then gives null.
		File notAFolder = new File(DefUtils.strWallTemp, "file");
		notAFolder.createNewFile();
		assertNull(protocals.getWebContent("http://www.wallpapers.example/img.jpg", notAFolder + "/img.jpg"));
	}

	@Test
	public void downWebContentReturnsTheTextAndStoresItEncrypted() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			text.append("<Name>n").append(i).append("</Name>\n");
		}
		// The site serves the plain UTF-8 text; only the saved copy is encoded.
		Files.write(new File(site, "index.xml").toPath(), text.toString().getBytes("utf-8"));
		String local = DefUtils.strWallTemp + "down/index.xml";
		assertEquals(text.toString(), protocals.downWebContent("http://www.wallpapers.example/index.xml", local));
		// The stored file is XMEncryptString of the UTF-8 bytes, while the return value is the
		// plain text.
		assertArrayEquals(XMEnDecrypt.XMEncryptString(text.toString().getBytes("utf-8")),
				Files.readAllBytes(new File(local).toPath()));

		File notAFolder = new File(DefUtils.strWallTemp, "file");
		notAFolder.createNewFile();
		// When the local copy cannot be written, downWebContent still returns the text, whereas
		// getWebContent with a save path gives null.
		assertEquals(text.toString(),
				protocals.downWebContent("http://www.wallpapers.example/index.xml", notAFolder + "/index.xml"));
	}
}
