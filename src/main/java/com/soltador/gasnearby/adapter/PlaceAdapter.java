/*
 * Binds GasStation objects to list rows built from the layout given to the constructor, reusing a
 * recycled row when the list supplies one. Each row shows the station's name, address and distance
 * text. The price view is shown with a dollar sign, or hidden.
 */
package com.soltador.gasnearby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltador.app.common.model.GasStation;
import com.soltador.gasnearby.R;

import java.util.List;

/** Station list rows: name, address, distance and the price when the station has one. */
public class PlaceAdapter extends ArrayAdapter<GasStation> {

	private final int resource;

	public PlaceAdapter(Context context, int resource, List<GasStation> stations) {
		super(context, resource, stations);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row keeps its old content, so every view is set on each call, including the
		// price view's visibility.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		GasStation station = getItem(position);
		((TextView) row.findViewById(R.id.place_name)).setText(station.getName());
		((TextView) row.findViewById(R.id.place_address)).setText(station.getAddress());
		((TextView) row.findViewById(R.id.place_distance)).setText(station.getDistanceText());
		TextView price = (TextView) row.findViewById(R.id.place_price);
		// The text is shown as given after the dollar sign, so "3.49" becomes "$3.49". A null text
		// hides the view, and the next branch makes it visible again for a reused row.
		if (station.getPriceText() != null) {
			price.setText("$" + station.getPriceText());
			price.setVisibility(View.VISIBLE);
		} else {
			price.setVisibility(View.GONE);
		}
		return row;
	}
}
