// Stand-in for the Google Maps SDK (needs Google Play services, absent here): draws nothing; a
// panorama is taken to exist wherever it is placed.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
	private StreetViewPanoramaLocation location;

	StreetViewPanorama() {
	}

	public void setPosition(LatLng position) {
		location = new StreetViewPanoramaLocation(position);
	}

	// null until a position is set
	public StreetViewPanoramaLocation getLocation() {
		return location;
	}
}
