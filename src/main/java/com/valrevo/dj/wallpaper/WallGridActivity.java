/*
 * Shows the JPEG files in the local wallpaper folder as a grid of thumbnails, newest first.
 * getAllImgs fills mList, which GridAdapter reads. A tap opens WallImgActivity with the position
 * and the whole list, and a long press deletes the file after confirmation. Changes to mList
 * become visible by sending message 0 to mHandler, which refreshes the adapter. onResume rescans
 * the folder on every return except the first.
 */
package com.valrevo.dj.wallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrevo.dj.R;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.utils.OtherUtil;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {

	private static final String TAG = "WallGridActivity";

	private GridView mGridView;
	private GridAdapter mAdapter;
	/**
	 * Lets onResume skip the rescan right after onCreate, which has just scanned.
	 */
	private boolean bFirst = true;

	private int iScreenWidth = 0;

	private List<String> mList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_grid);

		mGridView = (GridView) findViewById(R.id.grid);
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View v,
					int iPos, long lPos) {
				// A position outside the list only shows a toast.
				if (iPos >= 0 && iPos < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this,
							WallImgActivity.class);
					intent.putExtra("img_pos", iPos);
					intent.putExtra("img_list", (ArrayList<String>) mList);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.grid_pos_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> adapterView, View v,
					final int iPos, long lPos) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						WallGridActivity.this).setTitle(R.string.title_warning)
						.setMessage(R.string.msg_del);
				builder.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								try {
									// The position is checked again because the list may have
									// changed while the dialog was open.
									if (iPos >= 0 && iPos < mList.size()) {
										String strImgFile = mList.get(iPos);
										File f = new File(strImgFile);
										// A failed delete keeps the entry; a file that is already
										// gone is still dropped from the list.
										if (f.exists() && !f.delete()) {
											Toast.makeText(getApplicationContext(),
													getString(R.string.del_error),
													Toast.LENGTH_SHORT).show();
											return;
										}
										mList.remove(iPos);
										mHandler.sendEmptyMessage(0);
									} else {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.del_error),
												Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						})
						.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).setCancelable(true).show();

				return true;
			}
		});
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		String strAds = "YOUR_AD_UNIT_ID";
		AdView adView = new AdView(this, AdSize.BANNER, strAds);
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());

		Animation animation = AnimationUtils.loadAnimation(this,R.anim.grow_from_top);
		mGridView.startAnimation(animation);

	}

	private int getSize() {
		return mList != null ? mList.size() : 0;
	}

	private String getElement(int index) {
		// Null for a null list or for an index outside 0 to size-1; the || stops before size() is
		// read on a null list.
		return (mList == null | index < 0 || index >= mList.size()) ? null
				: mList.get(index);
	}

	private Bitmap getImg(String strImgFile) {
		Log.i(TAG, "img=" + strImgFile);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode reads only the dimensions, which are just logged; the scaled bitmap
		// comes from OtherUtil.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strImgFile, options);
		Log.i(TAG, "imgw=" + options.outWidth);
		Log.i(TAG, "imgh=" + options.outHeight);
		// Screen width is read once and cached. Thumbnails are scaled to half of it minus 2, so a
		// 720 px screen gives 358.
		if (iScreenWidth == 0) {
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			iScreenWidth = metrics.widthPixels;
		}
		return OtherUtil.getBitmapFromLargeWidth(strImgFile,
				iScreenWidth / 2 - 2);
	}

	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Matches any name containing .jpg or .jpeg anywhere, case-sensitively.
					return (filename.contains(".jpg") || filename
							.contains(".jpeg"));
				}
			});
			// listFiles returns null when the path is not a readable directory, which yields an
			// empty list.
			if (fSubFiles == null) {
				return list;
			}
			Arrays.sort(fSubFiles, new sortByTime());
			for (File file : fSubFiles) {
				list.add(file.getAbsolutePath());
			}
		}
		return list;
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		if (bFirst) {
			bFirst = false;
		} else {
			// Rescans so that files added or removed while away show up.
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	private class GridAdapter extends BaseAdapter {

		public GridAdapter() {

		}

		@Override
		public int getCount() {

			return getSize();
		}

		@Override
		public Object getItem(int index) {

			return getElement(index);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates a cell only when none can be reused; the ViewHolder kept in the tag avoids
			// a new findViewById for recycled cells.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this)
						.inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String strImgFile = getElement(position);
			if (strImgFile != null) {
				// Decodes the thumbnail from disk each time a cell is bound.
				holder.iv.setImageBitmap(getImg(strImgFile));
			}

			return convertView;
		}

	}

	private final class ViewHolder {
		public ImageView iv;
	}

	// newest first
	private class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Returns the sign of the difference instead of casting it to int, which could
			// overflow. A newer f2 gives 1, so newer files sort first.
			long diff = f2.lastModified() - f1.lastModified();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	}

	/**
	 * Created on the main thread, so notifyDataSetChanged runs on the UI thread even when the
	 * message comes from a dialog callback.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0:
			mAdapter.notifyDataSetChanged();
			break;
			}
		
			
		}
	};

}
