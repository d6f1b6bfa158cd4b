// Stand-in for the Google Maps SDK (needs Google Play services, absent here): a marker that keeps its
// state and, for tests, the info window view the map's InfoWindowAdapter made.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {
	private final GoogleMap map;
	private final List<Marker> owner;
	private LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;
	private boolean infoWindowShown;
	private View infoWindow;

	// Made by GoogleMap.addMarker; owner is the map's marker list.
	public Marker(MarkerOptions options, GoogleMap map, List<Marker> owner) {
		this.map = map;
		this.owner = owner;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	// Not in the SDK: the marker's image, for tests.
	public BitmapDescriptor getIcon() {
		return icon;
	}

	// Like the SDK: the adapter's getInfoWindow, else its getInfoContents; one window at a time.
	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter == null && title == null)
			return;
		for (Marker other : owner)
			other.hideInfoWindow();
		infoWindow = null;
		if (adapter != null) {
			infoWindow = adapter.getInfoWindow(this);
			if (infoWindow == null)
				infoWindow = adapter.getInfoContents(this);
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		infoWindow = null;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	// Not in the SDK: the view the InfoWindowAdapter gave for the shown window (null if none).
	public View getInfoWindowView() {
		return infoWindow;
	}

	public void remove() {
		hideInfoWindow();
		owner.remove(this);
	}
}
