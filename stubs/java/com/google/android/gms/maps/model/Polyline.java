// Stand-in for the Google Maps SDK (needs Google Play services, absent here): a line on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> owner;
	private final List<LatLng> points;
	private final int color;

	// Made by GoogleMap.addPolyline; owner is the map's polyline list.
	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.owner = owner;
		points = new ArrayList<LatLng>(options.getPoints());
		color = options.getColor();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public void remove() {
		owner.remove(this);
	}
}
