/*
 * Runs a segmented HTTP download on a background thread. A HEAD request gives the size, a part
 * file is pre-sized, and one thread per byte range writes its bytes at their offset. The UI polls
 * getPercntInt and isEnded, which read volatile flags and an atomic counter updated by the worker
 * threads. The part file is renamed into place only when every byte was counted.
 */
package com.valrevo.dj.utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads a file in several threads, each its byte range, into a part file in the temp folder,
 * then moves the whole file to its local path.
 */
public class MultiDownloadNew {
	private final int miThreads;
	private final String mstrUrl;
	private final String mstrLocalFile;
	private final String mstrTempFolder;

	/**
	 * Stays 0 until the size is known, so progress reads 0 before then.
	 */
	private volatile long mlTotal = 0;
	/**
	 * Shared by all range threads, hence atomic.
	 */
	private final AtomicLong mlDone = new AtomicLong();
	private volatile boolean mbFinished = false;
	private volatile boolean mbEnded = false;

	public MultiDownloadNew(int iThreads, String strUrl, String strLocalFile, String strTempFolder) {
		miThreads = Math.max(1, iThreads);
		mstrUrl = strUrl;
		mstrLocalFile = strLocalFile;
		mstrTempFolder = strTempFolder;
	}

	/**
	 * Starts the download and returns at once.
	 */
	public void start() {
		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mstrUrl).openConnection();
			conn.setRequestMethod("HEAD");
			// getContentLength is -1 when the server sends no length. That ends the download here,
			// and the finally still sets mbEnded.
			long lTotal = conn.getContentLength();
			conn.disconnect();
			if (lTotal <= 0) {
				return;
			}
			FileUtil.createFolders(mstrTempFolder);
			// The part file is named after the local file, so "a.jpg" becomes "a.jpg.part" in the
			// temp folder.
			final File fPart = new File(mstrTempFolder, new File(mstrLocalFile).getName() + ".part");
			RandomAccessFile raf = new RandomAccessFile(fPart, "rw");
			// Pre-sizing the file lets each thread seek to its own offset independently.
			raf.setLength(lTotal);
			raf.close();
			mlTotal = lTotal;

			// Ceiling division: 10 bytes over 3 threads gives blocks of 4 and ranges 0-3, 4-7 and
			// 8-9. With 2 bytes over 3 threads, the third range runs from 2 to 1 and downloadRange
			// skips it.
			long lBlock = (lTotal + miThreads - 1) / miThreads;
			Thread[] threads = new Thread[miThreads];
			for (int i = 0; i < miThreads; i++) {
				final long lFrom = i * lBlock;
				final long lTo = Math.min(lTotal, lFrom + lBlock) - 1;
				threads[i] = new Thread(new Runnable() {
					public void run() {
						downloadRange(fPart, lFrom, lTo);
					}
				});
				threads[i].start();
			}
			for (Thread t : threads) {
				t.join();
			}
			// A failed range leaves the count short. The part file then stays in the temp folder
			// and mbFinished stays false.
			if (mlDone.get() == lTotal) {
				File fLocal = new File(mstrLocalFile);
				FileUtil.createFolders(fLocal.getParent());
				mbFinished = fPart.renameTo(fLocal);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mbEnded = true;
		}
	}

	private void downloadRange(File fPart, long lFrom, long lTo) {
		if (lFrom > lTo) {
			return;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mstrUrl).openConnection();
			conn.setRequestProperty("Range", "bytes=" + lFrom + "-" + lTo);
			// A server that ignores Range answers 200. This thread then writes nothing, so the
			// whole download ends unfinished.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				return;
			}
			InputStream in = conn.getInputStream();
			RandomAccessFile raf = new RandomAccessFile(fPart, "rw");
			try {
				raf.seek(lFrom);
				byte[] buf = new byte[8192];
				long lLeft = lTo - lFrom + 1;
				int n;
				// lLeft caps reading at the end of the range even if the server sends more.
				while (lLeft > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, lLeft))) != -1) {
					raf.write(buf, 0, n);
					lLeft -= n;
					mlDone.addAndGet(n);
				}
			} finally {
				raf.close();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 0 to 100 by bytes done; 100 only once the whole file is at its local path.
	 */
	public int getPercntInt() {
		if (mbFinished) {
			return 100;
		}
		long lTotal = mlTotal;
		// Capped at 99 until the rename has succeeded; 512 of 1024 bytes gives 50.
		return lTotal <= 0 ? 0 : (int) Math.min(99, mlDone.get() * 100 / lTotal);
	}

	/**
	 * True once the download has stopped, whether or not the file is in place.
	 */
	public boolean isEnded() {
		return mbEnded;
	}

	public long getFileDownloadTotal() {
		return mlDone.get();
	}
}
