// Stand-in for the Google Maps SDK (needs Google Play services, absent here): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target; // null: keep the target
	private final float zoom; // NaN: keep the zoom, then add zoomBy
	private final float zoomBy;

	CameraUpdate(LatLng target, float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition from) {
		return CameraPosition.fromLatLngZoom(target != null ? target : from.target,
				(Float.isNaN(zoom) ? from.zoom : zoom) + zoomBy);
	}
}
