// Stand-in for the Google Maps SDK (needs Google Play services, absent here).
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
