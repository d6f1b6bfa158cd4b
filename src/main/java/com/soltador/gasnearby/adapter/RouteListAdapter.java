/*
 * Binds PlaceSummary routes to rows of the given layout, reusing recycled rows. The title is
 * formatted through the route_via string with the route's title as its argument. Duration and
 * distance come from the text of the route's leg.
 */
package com.soltador.gasnearby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltador.gasnearby.R;
import com.soltador.gasnearby.places.model.PlaceSummary;

import java.util.List;

/** Alternative routes: "via <title>", then the leg's duration and distance. */
public class RouteListAdapter extends ArrayAdapter<PlaceSummary> {

	private final int resource;

	public RouteListAdapter(Context context, int resource, List<PlaceSummary> routes) {
		super(context, resource, routes);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		// route.leg is read without a null check; RouteService.parseRoutes sets it on every route
		// it builds.
		PlaceSummary route = getItem(position);
		((TextView) row.findViewById(R.id.route_title)).setText(getContext().getString(R.string.route_via, route.title));
		((TextView) row.findViewById(R.id.route_duration)).setText(route.leg.getDuration().getText());
		((TextView) row.findViewById(R.id.route_distance)).setText(route.leg.getDistance().getText());
		return row;
	}
}
