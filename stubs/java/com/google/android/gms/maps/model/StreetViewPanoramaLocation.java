// Stand-in for the Google Maps SDK (needs Google Play services, absent here): where a panorama is.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
	public final LatLng position;

	public StreetViewPanoramaLocation(LatLng position) {
		this.position = position;
	}
}
