// Stand-in for the Google Maps SDK (needs Google Play services, absent here): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	final Bitmap bitmap; // null for the default pin

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
