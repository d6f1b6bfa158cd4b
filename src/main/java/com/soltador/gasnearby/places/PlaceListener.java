package com.soltador.gasnearby.places;

import java.util.ArrayList;

import com.soltador.app.common.model.Place;
import com.soltador.gasnearby.places.model.PlaceSummary;

/**
 * Callbacks for direction routes, one place's details, and request errors; type names the request
 * kind, e.g. "Details".
 */
public interface PlaceListener {
	public void onRoutesFound(ArrayList<PlaceSummary> routes);
	public void onDetailsLoaded(Place place);	
	public void onError(int statusCode, String content, String type);
}
