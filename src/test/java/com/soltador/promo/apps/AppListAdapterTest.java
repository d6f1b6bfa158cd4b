/*
 * Robolectric tests of how AppListAdapter fills its rows: the badge image for each BadgeType, the
 * background colour cycling through a palette, and which images load when thumbnails are disabled.
 * Each test swaps the static PromoDialog.imageLoader (the second also sets
 * PromoConfig.disableThumbnail) and restores it in finally, so later tests see the usual values.
 */
package com.soltador.promo.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soltador.promo.PromoConfig;
import com.soltador.promo.apps.PromoDialog.BadgeType;
import com.soltador.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppListAdapterTest {

	// Badges: NORMAL clears a recycled row's image, others set theirs; colours cycle through the palette.
	@Test
	public void badgesAndColours() {
		int[] palette = {0xFF04C5B0, 0xFFE97C5D, 0xFF2BB5DA, 0xFFF3CF47, 0xFFC08BD3};
		BadgeType[] badges = {BadgeType.NEW, BadgeType.NORMAL, BadgeType.HOT, BadgeType.FREE, BadgeType.NORMAL, BadgeType.NEW};
		ArrayList<AppItem> apps = new ArrayList<AppItem>();
		for (BadgeType badge : badges) {
			AppItem item = new AppItem("a");
			item.badgeType = badge;
			apps.add(item);
		}
		PromoDialog.Loader loader = PromoDialog.imageLoader;
		// A null loader keeps the rows from loading any images.
		PromoDialog.imageLoader = null;
		try {
			AppListAdapter adapter = new AppListAdapter(RuntimeEnvironment.getApplication(), apps);
			FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
			// The same row view is passed back in every time, so a NORMAL row after NEW checks
			// that the recycled badge is cleared.
			View row = null;
			int first = -1;
			for (int i = 0; i < badges.length; i++) {
				row = adapter.getView(i, row, parent);
				ImageView tag = (ImageView) row.findViewById(R.id.cs_tag_image);
				if (badges[i] == BadgeType.NORMAL) {
					// A NORMAL badge leaves a BitmapDrawable with no bitmap rather than the
					// previous row's image.
					assertNull(((BitmapDrawable) tag.getDrawable()).getBitmap());
				} else {
					assertEquals(badges[i].getResource(), shadowOf(tag.getDrawable()).getCreatedFromResId());
				}
				int colour = ((ColorDrawable) row.findViewById(R.id.setbgColor).getBackground()).getColor();
				// The palette index is found from the first row only. For example, if row 0 uses
				// palette[2], then row 4 has to use palette[(2+4)%5], which is palette[1].
				for (int k = 0; first < 0 && k < palette.length; k++) {
					first = palette[k] == colour ? k : -1;
				}
				assertEquals(palette[(first + i) % palette.length], colour);
			}
		} finally {
			PromoDialog.imageLoader = loader;
		}
	}

	// Thumbnails disabled in the promo config, not hidden by the setting: the row loads its icon alone.
	@Test
	public void disabledThumbnailsLoadOnlyTheIcon() {
		final ArrayList<String> loaded = new ArrayList<String>();
		PromoDialog.Loader loader = PromoDialog.imageLoader;
		PromoDialog.imageLoader = new PromoDialog.Loader() {
			// Records each requested URL instead of loading it.
			public void load(String url, ImageView view) { loaded.add(url); }
		};
		PromoConfig.disableThumbnail = true;
		ArrayList<AppItem> apps = new ArrayList<AppItem>();
		apps.add(new AppItem("a"));
		apps.get(0).badgeType = BadgeType.NORMAL;
		try {
			new AppListAdapter(RuntimeEnvironment.getApplication(), apps)
					.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
			// Exactly one load, and it is the icon URL.
			assertEquals(1, loaded.size());
			assertEquals(apps.get(0).iconUrl(), loaded.get(0));
		} finally {
			PromoDialog.imageLoader = loader;
			PromoConfig.disableThumbnail = false;
		}
	}
}
