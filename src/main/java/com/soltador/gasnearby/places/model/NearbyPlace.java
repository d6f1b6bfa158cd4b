/*
 * Holds one nearby-search result in public fields and serves it through the GasStation getters.
 * The distance text is built on each call from the kilometre distance and the current unit.
 * formatDistance is static, and StationItem uses it too.
 */
package com.soltador.gasnearby.places.model;

import com.soltador.app.common.model.DistanceUnit;
import com.soltador.app.common.model.GasStation;
import com.soltador.app.common.model.PlaceType;

import java.util.Locale;

/** A Google nearby-search result. */
public class NearbyPlace implements GasStation {
	public PlaceType source;
	public String id, name, address, reference;
	public double latitude, longitude;
	/** straight-line distance in km, set by ResultsDispatcher */
	public float distance;
	public DistanceUnit unit = DistanceUnit.KMS;
	private Object marker;

	/** "1.2 km" or "0.7 mi". */
	public static String formatDistance(float km, DistanceUnit unit) {
		if (unit == DistanceUnit.MILES) {
			// Kilometres are converted on the fly, so 2.0 km gives 1.242742 and prints as "1.2
			// mi". Locale.US keeps the decimal point a dot in every locale.
			return String.format(Locale.US, "%.1f mi", km * 0.621371f);
		}
		return String.format(Locale.US, "%.1f km", km);
	}

	public String getName() { return name; }
	public String getAddress() { return address; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public PlaceType getType() { return source; }
	public String getPlaceId() { return reference; }
	/**
	 * A nearby-search place carries no price, so the price getters return 0 or null.
	 */
	public float getPrice() { return 0; }
	public String getPriceText() { return null; }
	public String getPriceAge() { return null; }
	/**
	 * Formats on each call, so a later setDistanceUnit changes the text without touching distance.
	 */
	public String getDistanceText() { return formatDistance(distance, unit); }
	public String getDurationText() { return null; }
	public void setDistanceUnit(DistanceUnit unit) { this.unit = unit; }
	public void setMarker(Object marker) { this.marker = marker; }
	public Object getMarker() { return marker; }
}
