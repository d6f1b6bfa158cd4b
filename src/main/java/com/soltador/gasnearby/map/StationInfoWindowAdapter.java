/*
 * Fills a map marker's info window from the marker's title and snippet, splitting any price part
 * off the title at the marker text.
 */
package com.soltador.gasnearby.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.soltador.gasnearby.R;

/**
 * Station info window: the marker title is "name" or "name\n123(prices)"; the name and the
 * "(prices)" line are shown apart, then the snippet (address).
 */
public class StationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private static final String PRICE_MARK = "\n123(";
	private final Context context;

	public StationInfoWindowAdapter(Context context) {
		this.context = context;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the map's default frame, and the map then asks getInfoContents for
		// the inside.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View view = LayoutInflater.from(context).inflate(R.layout.info_window, null);
		String title = marker.getTitle();
		TextView prices = (TextView) view.findViewById(R.id.info_prices);
		int mark = title.indexOf(PRICE_MARK);
		if (mark >= 0) {
			// The marker text is dropped but its "(" is put back. For example, "Station
			// A\n123(3.49)" shows the name "Station A" and the prices "(3.49)".
			prices.setText("(" + title.substring(mark + PRICE_MARK.length()));
			title = title.substring(0, mark);
		} else {
			// Without the marker text the whole title is the name and the price line is hidden.
			prices.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.info_name)).setText(title);
		((TextView) view.findViewById(R.id.info_address)).setText(marker.getSnippet());
		return view;
	}
}
