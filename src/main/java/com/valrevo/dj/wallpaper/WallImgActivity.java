/*
 * Full-width viewer for a list of image files. The position lives in miPos; each button press
 * changes it and calls showImage, which redraws the image and updates button visibility.
 */
package com.valrevo.dj.wallpaper;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valrevo.dj.R;
import com.valrevo.dj.utils.OtherUtil;

import java.util.ArrayList;

/**
 * Shows one image of the list "img_list", starting at "img_pos"; prev1 and next1 move through
 * the list and hide at its ends.
 */
public class WallImgActivity extends BaseImgActivity {
	private ArrayList<String> mList;
	private int miPos;
	private ImageView mImage;
	private View mPrev;
	private View mNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_image);
		mList = getIntent().getStringArrayListExtra("img_list");
		// A missing extra gives an empty list, so no image is shown and both buttons are hidden.
		if (mList == null) {
			mList = new ArrayList<String>();
		}
		miPos = getIntent().getIntExtra("img_pos", 0);
		mImage = (ImageView) findViewById(R.id.image);
		mPrev = findViewById(R.id.prev1);
		mNext = findViewById(R.id.next1);
		mPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miPos--;
				showImage();
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miPos++;
				showImage();
			}
		});
		showImage();
	}

	private void showImage() {
		// INVISIBLE rather than GONE keeps the buttons' space in the layout. Hiding them at the
		// ends keeps clicks from moving miPos out of range.
		mPrev.setVisibility(miPos > 0 ? View.VISIBLE : View.INVISIBLE);
		mNext.setVisibility(miPos < mList.size() - 1 ? View.VISIBLE : View.INVISIBLE);
		// Guards against a starting img_pos outside the list, such as 5 for three images, which
		// leaves the image empty.
		if (miPos >= 0 && miPos < mList.size()) {
			mImage.setImageBitmap(OtherUtil.getBitmapFromLargeWidth(mList.get(miPos),
					getResources().getDisplayMetrics().widthPixels));
		}
	}
}
