/*
 * Shows a splash screen, checks that external storage is mounted, then copies the app's bundled
 * ringtone and wallpaper assets into folders named for the current app version before opening
 * StartActivity. Without storage, a dialog that cannot be cancelled ends the process. Otherwise,
 * after a one-second delay, the app paths are built and an AsyncTask copies the assets on a
 * background thread. The task sends LOADING_BEGIN and LOADING_END to a main-thread Handler, which
 * shows the progress bar and then moves to the next screen. Copying is skipped when both folders
 * for this version already exist.
 */
package com.valrevo.dj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.valrevo.dj.utils.AUtil;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity {
	/**
	 * Assigned only when storage is mounted; UnZipTask sends to it, and the delayed start below
	 * runs after it is set.
	 */
	private Handler handler;
	private ProgressBar pgb;

	/**
	 * Message codes for the handler; UPDATE_PERCENT has no case in handleMessage.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash);
		boolean sdexist = Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED);
		if (!sdexist) {
			
			// The only way out of this dialog is OK, which finishes the activity and exits the
			// process.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(this.getString(R.string.title_warning))
					.setMessage(this.getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SplashActivity.this.finish();
							System.exit(0);
						}
					}).setCancelable(false).show();
		} else {

			pgb = (ProgressBar) this.findViewById(R.id.pgb);
			// Created on the main thread, so handleMessage runs there and may touch views and
			// start activities even when the background task sends the message.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					// Finishing after the start keeps Back from returning to the splash.
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						Intent intent = new Intent();
						intent.setClass(SplashActivity.this, StartActivity.class);
						SplashActivity.this.startActivity(intent);
						SplashActivity.this.overridePendingTransition(
								R.anim.anim_in, R.anim.fade_out);
						SplashActivity.this.finish();
						break;
					}

				}

			};
			// buildAppPaths runs before the task starts, ahead of releaseRes reading
			// DefUtils.strRingPath and strWallPath.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					DefUtils.buildAppPaths(SplashActivity.this
							.getApplicationContext());
					new UnZipTask().execute();
				}

			}, 1000);
		}

	}
	/**
	 * 释放资源
	 */
	private void releaseRes() {
		String strVersion = DefUtils.getAppVersion(this.getApplicationContext());
		// Spaces are stripped from the whole path: a root "A/" and version "1.0 b" give
		// "A/version/1.0b/" when the separator is "/".
		String curVerRingPath = (DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator)
				.replaceAll(" ", "");
		String curVerWallPath = (DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator)
				.replaceAll(" ", "");
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);

		if (fVerRing.exists() && fVerWall.exists()) {
			// 说明已经解压过了 ，可以直接退出了
			return;
		}
		// 如果不允许更新，那我们就需要将那个老版本更新为新的版本就可以了
		if (this.getString(R.string.bupdate).equalsIgnoreCase("N")) {
			// Keeps earlier files by renaming the first listed subfolder of the version folder to
			// the current version name. listFiles returns null when that folder does not exist,
			// and the null check covers that case.
			File[] fSubs = fVerRing.getParentFile().listFiles();
			if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
				fSubs[0].renameTo(fVerRing);
			}

			fSubs = fVerWall.getParentFile().listFiles();
			if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
				fSubs[0].renameTo(fVerWall);
			}

		}
		// Also when "N" found no earlier version to rename, as on a fresh install.
		if (!fVerRing.exists() || !fVerWall.exists()) {
			// 删除以前的所有文件，并且新建目录
			try {

				// The parent here is the version folder that holds every version subfolder, not
				// just the current one. Exceptions are printed, and the steps below still run.
				FileUtil.delFolder(fVerRing.getParent());
				FileUtil.delFolder(fVerWall.getParent());

			} catch (Exception e) {
				e.printStackTrace();
			}

			fVerRing.mkdirs();
			fVerWall.mkdirs();
			// 复制文件到相应的目录中
			AssetManager as = this.getAssets();
			System.out.println("curVerWallPath:"+curVerWallPath);
			System.out.println("curVerRingPath:"+curVerRingPath);
			// Wallpapers are copied in two passes, one for each extension, and ringtones in one;
			// AUtil.copyAssets picks the assets for each suffix.
			AUtil.copyAssets(as, curVerWallPath,".JPG");
			AUtil.copyAssets(as, curVerWallPath,".JPEG");
			
			AUtil.copyAssets(as, curVerRingPath,".MP3");
		}
	}
	/**
	 * 解压文件
	 */
	private void unZipRes_old() {
		String strVersion = DefUtils.getAppVersion(this.getApplicationContext());
		String curVerRingPath = (DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator)
				.replaceAll(" ", "");
		String curVerWallPath = (DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator)
				.replaceAll(" ", "");
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);

		if (fVerRing.exists() && fVerWall.exists()) {
			// 说明已经解压过了 ，可以直接退出了
			return;
		}
		// 如果不允许更新，那我们就需要将那个老版本更新为新的版本就可以了
		if (this.getString(R.string.bupdate).equalsIgnoreCase("N")) {
			File[] fSubs = fVerRing.getParentFile().listFiles();
			if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
				fSubs[0].renameTo(fVerRing);
			}

			fSubs = fVerWall.getParentFile().listFiles();
			if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
				fSubs[0].renameTo(fVerWall);
			}

		} else {
			// 删除以前的所有文件，并且新建目录
			try {

				FileUtil.delFolder(fVerRing.getParent());
				FileUtil.delFolder(fVerWall.getParent());

			} catch (Exception e) {
				e.printStackTrace();
			}

			fVerRing.mkdirs();
			fVerWall.mkdirs();
			// 复制文件到相应的目录中
			AssetManager as = this.getAssets();
			try {

				// Each asset at the root whose name ends in ".zip" is unpacked into the ring and
				// wallpaper folders; exceptions here are caught and ignored.
				String[] arrZips = as.list("");
				if (arrZips != null) {
					for (int i = 0; i < arrZips.length; i++) {
						String strEntry = arrZips[i];
						if (strEntry.endsWith(".zip")) {
							unZipFile(as, strEntry, fVerRing, fVerWall);
						}
					}
				}

			} catch (Exception e) {
				
			}

		}
	}

	/**
	 * Reads one zip asset entry by entry. Names ending in "mp3" go under fRing and those ending in
	 * "jpg" under fWall, matched case-sensitively, and all other entries are skipped. The entry
	 * name is appended as-is to the folder path.
	 */
	private void unZipFile(AssetManager as, String strEntry, File fRing,
			File fWall) {
		BufferedOutputStream dest = null;
		InputStream is = null;
		try {
			is = as.open(strEntry);
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				String strTarget = fRing.getAbsolutePath();
				if (entry.getName().endsWith("mp3")) {
					strTarget = (strTarget.endsWith(File.separator) ? strTarget
							: strTarget + File.separator)
							+ entry.getName();
				} else if (entry.getName().endsWith("jpg")) {

					strTarget = fWall.getAbsolutePath();
					strTarget = (strTarget.endsWith(File.separator) ? strTarget
							: strTarget + File.separator)
							+ entry.getName();
				} else {
					continue;
				}

				FileOutputStream fos = new FileOutputStream(strTarget);
				dest = new BufferedOutputStream(fos);

				byte data[] = new byte[4096];
				int count;
				// zis.read returns -1 at the end of the current entry, not of the whole archive,
				// so this loop copies exactly one entry.
				while ((count = zis.read(data)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();

			}
		} catch (Exception e) {

		} finally {
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Runs releaseRes off the main thread. onPreExecute and onPostExecute run on the main thread
	 * and drive the handler, which first shows the bar and then leaves the splash.
	 */
	private class UnZipTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			releaseRes();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			handler.sendEmptyMessage(LOADING_END);

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			Message msg = new Message();
			msg.what = UPDATE_PERCENT;
			msg.obj = values[0];
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}
	}
}
