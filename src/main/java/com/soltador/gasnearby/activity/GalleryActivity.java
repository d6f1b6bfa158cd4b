/*
 * Full-screen image gallery: the launching intent supplies a list of image URLs and a start index,
 * and a ViewPager pages through them. The pager adapter inflates one page per position, hands that
 * position's URL to the shared image loader and toggles the page's spinner from the loader's
 * callbacks. Pages are removed from the container when the pager destroys them, and the adapter
 * saves no state.
 */
package com.soltador.gasnearby.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.soltador.gasnearby.GasApplication;
import com.soltador.gasnearby.R;

import java.util.ArrayList;

public class GalleryActivity extends AppBaseActivity {

	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_view);
		GasApplication.setAppContext(this);
		// The extras must be present: a missing bundle or URL list throws here, while a missing
		// index defaults to 0.
		Bundle bundle = getIntent().getExtras();
		ArrayList<String> imageUrls = bundle
				.getStringArrayList("com.soltador.gasnearby.GALLERY_IMAGES");
		int selectedIndex = bundle.getInt(
				"com.soltador.gasnearby.SELECTED_IMAGE_INDEX", 0);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		// Set after the adapter so the index refers to one of its pages.
		pager.setCurrentItem(selectedIndex);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<String> imageUrls;
		private LayoutInflater inflater;

		ImagePagerAdapter(ArrayList<String> imageUrls) {
			this.imageUrls = imageUrls;
			this.inflater = GalleryActivity.this.getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			// The page count equals the URL list length, so an empty list gives a pager with no
			// pages.
			return this.imageUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = this.inflater.inflate(R.layout.item_pager_image,
					container, false);
			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) itemView
					.findViewById(R.id.loading);
			Log.i("GALLERY", this.imageUrls.get(position));
			try {
				// The spinner shows when loading starts and is hidden on both success and failure.
				GasApplication.imageLoader.displayImage(imageUrls.get(position), imageView, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
						Log.i("IMage URL", imageUri);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						progressBar.setVisibility(View.GONE);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The page view itself is the key object that isViewFromObject compares against and
			// destroyItem removes.
			container.addView(itemView, 0);
			return itemView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state,
				ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means nothing is kept for the pager across recreation.
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
	}

}
