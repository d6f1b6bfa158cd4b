/*
 * Lazily creates one shared instance. It sets each NearbyPlace's distance from the search point,
 * then tells the activity that the places were found.
 */
package com.soltador.gasnearby.places;

import android.app.Activity;
import android.location.Location;

import com.soltador.gasnearby.activity.MainActivity;
import com.soltador.gasnearby.places.model.NearbyPlace;

import java.util.ArrayList;

/** Gives nearby-search results their distance from the search point and hands them to the map. */
public class ResultsDispatcher {
	private static ResultsDispatcher instance;

	public static ResultsDispatcher getInstance() {
		if (instance == null) {
			instance = new ResultsDispatcher();
		}
		return instance;
	}

	public void dispatch(Activity activity, ArrayList<NearbyPlace> results, double lat, double lng) {
		// One array is reused for every result; Location.distanceBetween writes the distance in
		// metres into its first element.
		float[] metres = new float[1];
		for (NearbyPlace place : results) {
			Location.distanceBetween(lat, lng, place.latitude, place.longitude, metres);
			// Converts to kilometres, so 2500 m becomes 2.5. The activity must be a MainActivity,
			// because it is cast without a check.
			place.distance = metres[0] / 1000f;
		}
		((MainActivity) activity).onPlacesFound();
	}
}
