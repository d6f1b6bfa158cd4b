/*
 * Binds a list of AppItem to cs_single_app_item rows and reuses recycled row views through a
 * ViewHolder stored as the view's tag. For each row it loads the icon, and the thumbnail when
 * thumbnails are enabled, through PromoDialog's static image loader. It also sets a background
 * color from a fixed palette, the name, the description and a badge image. The palette start is
 * chosen at random once per adapter, so neighbouring rows get consecutive colors.
 */
package com.soltador.promo.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.res.R;
import com.soltador.settings.ThumbnailSettings;
import com.soltador.promo.PromoConfig;

import java.util.ArrayList;
import java.util.Random;

class AppListAdapter extends ArrayAdapter<AppItem> {
	private LayoutInflater inflater;
	private final int[] palette = {0xFF04C5B0, 0xFFE97C5D, 0xFF2BB5DA,
	                               0xFFF3CF47, 0xFFC08BD3};
	private final int paletteSize;
	private ArrayList<AppItem> apps;
	private final int colorOffset;
	
	public AppListAdapter(Context context, ArrayList<AppItem> apps) {
		super(context, R.layout.cs_single_app_item, apps);
		inflater = LayoutInflater.from(context);
		paletteSize = palette.length;
		// Picks a value from 0 to paletteSize-1, so each adapter starts the color cycle at a
		// random entry.
		colorOffset = new Random().nextInt(paletteSize);
		this.apps = apps;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cs_single_app_item, parent,
					false);
			
			holder = new ViewHolder();
			
			holder.background = (ViewGroup) convertView
					.findViewById(R.id.setbgColor);
			holder.tagImage = (ImageView) convertView
					.findViewById(R.id.cs_tag_image);
			
			// thumbnailImage stays null when thumbnails are disabled, and no thumbnail is loaded then.
			if (PromoConfig.disableThumbnail == false) {
				holder.thumbnailImage = (ImageView) convertView
						.findViewById(R.id.cs_thumbnail_image);
			}
			holder.appNameView = (TextView) convertView
					.findViewById(R.id.cs_app_name);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.cs_description);
			holder.appIcon = (ImageView) convertView
					.findViewById(R.id.cs_app_icon_image);
			
			convertView.setTag(holder);
		}
		else {
			// A recycled row already has its child views looked up, so only the data below is
			// rebound.
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		AppItem item = apps.get(position);
		
		// With no loader, the image calls are skipped, so a recycled row keeps whatever images it
		// showed before.
		if (PromoDialog.imageLoader != null) {
			holder.appIcon.setTag(item.iconUrl());
			PromoDialog.imageLoader.load(item.iconUrl(), holder.appIcon);
			// Checking disableThumbnail here keeps thumbnailImage from being used when it was
			// never looked up.
			if (!PromoConfig.disableThumbnail && !ThumbnailSettings.hideThumbnails) {
				holder.thumbnailImage.setTag(item.thumbnailUrl());
				PromoDialog.imageLoader.load(item.thumbnailUrl(),
						holder.thumbnailImage);
			}
		}
		// With colorOffset 3 and position 4, (3+4)%5 = 2 selects 0xFF2BB5DA, so the colors repeat
		// every five rows.
		holder.background.setBackgroundColor(palette[(colorOffset + position)
				% paletteSize]);
		holder.appNameView.setText(item.appName);
		holder.descriptionView.setText(item.description);
		// A NORMAL badge clears the image, because a recycled row may still show an earlier badge.
		if (item.badgeType == PromoDialog.BadgeType.NORMAL) {
			holder.tagImage.setImageBitmap(null);
		}
		else {
			holder.tagImage.setImageResource(item.badgeType.getResource());
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		public ImageView tagImage;
		public ImageView thumbnailImage;
		public TextView appNameView;
		public TextView descriptionView;
		public ImageView appIcon;
		public ViewGroup background;
	}
	
}
