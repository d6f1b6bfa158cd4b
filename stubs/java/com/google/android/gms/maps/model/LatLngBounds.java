// Stand-in for the Google Maps SDK (needs Google Play services, absent here): a lat/lng rectangle.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2,
				(southwest.longitude + northeast.longitude) / 2);
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN, east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Double.isNaN(west) ? point.longitude : Math.min(west, point.longitude);
			east = Double.isNaN(east) ? point.longitude : Math.max(east, point.longitude);
			return this;
		}

		// Throws IllegalStateException when no point was included, as the SDK does.
		public LatLngBounds build() {
			if (Double.isNaN(west))
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
