package com.soltador.app.common.model;

/** A search result shown on the map and in the list. */
public interface GasStation {
	String getName();
	String getAddress();
	double getLatitude();
	double getLongitude();
	PlaceType getType();
	String getPlaceId();
	float getPrice();
	String getPriceText();
	String getPriceAge();
	String getDistanceText();
	String getDurationText();
	void setDistanceUnit(DistanceUnit unit);
	void setMarker(Object marker);
	Object getMarker();
}
