/*
 * Small file helpers over java.io: recursive delete, whole-file read, folder creation and stream
 * copying. Failures surface as false, null or an IOException rather than being logged.
 */
package com.valrevo.dj.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Deletes a folder with all its contents; a path that does not exist deletes nothing.
	 */
	public static void delFolder(String strFolder) {
		delete(new File(strFolder));
	}

	private static void delete(File f) {
		// Children are removed first because File.delete fails on a non-empty folder. listFiles is
		// null for a plain file or a missing path, which ends the recursion there.
		File[] fSubs = f.listFiles();
		if (fSubs != null) {
			for (File fSub : fSubs) {
				delete(fSub);
			}
		}
		f.delete();
	}

	public static boolean fileExist(String strFile) {
		return new File(strFile).exists();
	}

	/**
	 * The file's bytes, or null when it cannot be read.
	 */
	public static byte[] readFile(String strFile) {
		File f = new File(strFile);
		if (!f.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(f);
			try {
				byte[] bs = new byte[(int) f.length()];
				int iRead = 0;
				// read may return fewer bytes than asked, so the loop continues until the buffer
				// is full. A -1 before that means the file shrank, and null is returned.
				while (iRead < bs.length) {
					int n = in.read(bs, iRead, bs.length - iRead);
					if (n < 0) {
						return null;
					}
					iRead += n;
				}
				return bs;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean createFolder(String strFolder) {
		// mkdir creates only the last level and fails if the parent is missing; createFolders
		// builds the whole chain.
		return new File(strFolder).mkdir();
	}

	public static boolean createFolders(String strFolder) {
		return new File(strFolder).mkdirs();
	}

	public static boolean delFile(String strFile) {
		return new File(strFile).delete();
	}

	public static void copyFile(String strSrc, String strDest) throws IOException {
		copy(new FileInputStream(strSrc), strDest);
	}

	/**
	 * Writes the stream to the file and closes the stream.
	 */
	static void copy(InputStream in, String strDest) throws IOException {
		// The outer finally closes the input even when the output file cannot be opened.
		try {
			OutputStream out = new FileOutputStream(strDest);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
