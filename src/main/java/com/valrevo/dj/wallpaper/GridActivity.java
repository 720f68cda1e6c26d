/*
 * Loads a category's album list in the background, caches each cover under a local folder that
 * mirrors the URL path, and shows the covers in a grid. mAlbums and mCovers are index-aligned and
 * replaced together on the UI thread once loading ends. Tapping a sub-category opens another
 * instance of this screen one level deeper. Tapping an image hands the list of image covers to
 * WallImgActivity.
 */
package com.valrevo.dj.wallpaper;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrevo.dj.R;
import com.valrevo.dj.utils.DefUtils;
import com.valrevo.dj.utils.FileUtil;
import com.valrevo.dj.utils.OtherUtil;
import com.valrevo.dj.utils.Protocals;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the covers of a category of the wallpaper site ("url", ending in "/"). An image opens
 * the viewer, a "Fold" entry the sub-category.
 */
public class GridActivity extends BaseImgActivity {

	private String mstrUrl;
	private List<Protocals.Album> mAlbums = new ArrayList<Protocals.Album>();
	private ArrayList<String> mCovers = new ArrayList<String>();
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_grid);
		// The URL must start with Protocals.strHomeRootURL, because the loader cuts that prefix
		// off to name the local folder.
		mstrUrl = getIntent().getStringExtra("url");
		GridView gridView = (GridView) findViewById(R.id.grid);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mAlbums.size();
			}

			public Object getItem(int position) {
				return mAlbums.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			// Decodes the cover file on every call, on the UI thread, at half the screen width
			// minus 2. A missing or undecodable cover sets null and leaves the cell blank.
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(GridActivity.this).inflate(
							R.layout.wp_grid_item, null);
				}
				((ImageView) convertView.findViewById(R.id.grid_img)).setImageBitmap(
						OtherUtil.getBitmapFromLargeWidth(mCovers.get(position),
								getResources().getDisplayMetrics().widthPixels / 2 - 2));
				return convertView;
			}
		};
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v, int iPos, long lPos) {
				Protocals.Album album = mAlbums.get(iPos);
				if (album.bIcon) {
					Intent intent = new Intent(GridActivity.this, GridActivity.class);
					// Sub-category URLs add the entry name plus "/", so they keep the trailing
					// slash this screen expects.
					intent.putExtra("url", mstrUrl + album.name + "/");
					startActivity(intent);
					return;
				}
				ArrayList<String> lstImgs = new ArrayList<String>();
				int iImgPos = 0;
				// Collects only image entries and maps the tapped grid position to its index among
				// them. For entries folder, image, image, tapping position 2 gives index 1. The
				// index is read before adding, so it counts only earlier images.
				for (int i = 0; i < mAlbums.size(); i++) {
					if (i == iPos) {
						iImgPos = lstImgs.size();
					}
					if (!mAlbums.get(i).bIcon) {
						lstImgs.add(mCovers.get(i));
					}
				}
				Intent intent = new Intent(GridActivity.this, WallImgActivity.class);
				intent.putExtra("img_pos", iImgPos);
				intent.putExtra("img_list", lstImgs);
				startActivity(intent);
			}
		});
		new LoadTask().execute();
	}

	/**
	 * Reads the category's index and fetches the covers that are not in its local folder yet.
	 */
	private class LoadTask extends AsyncTask<Object, Object, List<Protocals.Album>> {
		private final ArrayList<String> covers = new ArrayList<String>();

		@Override
		protected List<Protocals.Album> doInBackground(Object... params) {
			List<Protocals.Album> albums = Protocals.getInstance().getCategories(mstrUrl);
			// A URL of root plus "cat/" caches its covers in strWallLocal plus "cat/".
			String strLocal = DefUtils.strWallLocal
					+ mstrUrl.substring(Protocals.strHomeRootURL.length());
			for (Protocals.Album album : albums) {
				String strCover = strLocal + album.image;
				// Existing files are reused. A failed download still adds the path, which keeps
				// covers aligned with albums.
				if (!FileUtil.fileExist(strCover)) {
					Protocals.getInstance().getWebContent(mstrUrl + album.image, strCover);
				}
				covers.add(strCover);
			}
			return albums;
		}

		@Override
		protected void onPostExecute(List<Protocals.Album> albums) {
			// Both lists are swapped together, so the adapter never sees them with different
			// lengths.
			mAlbums = albums;
			mCovers = covers;
			mAdapter.notifyDataSetChanged();
		}
	}
}
