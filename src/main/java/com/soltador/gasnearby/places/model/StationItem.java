/*
 * Wraps a MediaItem from the gas-price API so it can be shown as a GasStation. Each getter reads
 * the item's fields at call time. Only the distance unit and the map marker are stored in the
 * wrapper.
 */
package com.soltador.gasnearby.places.model;

import com.soltador.app.common.model.DistanceUnit;
import com.soltador.app.common.model.GasStation;
import com.soltador.app.common.model.PlaceType;
import com.soltador.ui.model.MediaItem;

import java.util.Locale;

/** A gas-price API station (a MediaItem) seen as a GasStation. */
public class StationItem implements GasStation {
	private final MediaItem item;
	private DistanceUnit unit;
	private Object marker;

	public StationItem(MediaItem item, boolean km) {
		this.item = item;
		// true selects kilometres and false selects miles; setDistanceUnit can change this later.
		unit = km ? DistanceUnit.KMS : DistanceUnit.MILES;
	}

	public String getName() { return item.title; }
	public String getAddress() { return item.description; }
	public double getLatitude() { return item.latitude; }
	public double getLongitude() { return item.longitude; }
	/**
	 * The type is GAS for every item, whatever the item holds.
	 */
	public PlaceType getType() { return PlaceType.GAS; }
	/**
	 * The item's link serves as the place id.
	 */
	public String getPlaceId() { return item.link; }
	public float getPrice() { return item.price; }
	/** the price of the chosen fuel, or null when the station has none */
	public String getPriceText() { return item.price > 0 ? String.format(Locale.US, "%.2f", item.price) : null; }
	/** the price's age */
	public String getPriceAge() { return item.date; }
	/**
	 * item.distance is passed as kilometres to the shared formatter, so 10 km with MILES shows
	 * "6.2 mi" (10 × 0.621371 = 6.21).
	 */
	public String getDistanceText() { return NearbyPlace.formatDistance(item.distance, unit); }
	public String getDurationText() { return null; }
	public void setDistanceUnit(DistanceUnit unit) { this.unit = unit; }
	public void setMarker(Object marker) { this.marker = marker; }
	public Object getMarker() { return marker; }
}
