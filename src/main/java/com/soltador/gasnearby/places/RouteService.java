/*
 * Requests Google directions for an origin, a destination and a travel mode with alternatives
 * turned on. Each returned route is parsed into a PlaceSummary with its first leg's duration,
 * distance and steps, and the list goes to the PlaceListener. A shared counter decides which reply
 * is current. decodePolyline turns a route's encodedPolyline into LatLng points.
 */
package com.soltador.gasnearby.places;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.net.http.async.HttpClient;
import com.net.http.async.HttpResponseHandler;
import com.soltador.gasnearby.AppConfig;
import com.soltador.gasnearby.places.model.PlaceSummary;
import com.soltador.gasnearby.places.model.RouteLeg;
import com.soltador.gasnearby.places.model.RouteStep;
import com.soltador.gasnearby.places.model.TextValue;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fetches Google directions between two points; only the latest request's reply is delivered. */
public class RouteService {
	private static RouteService instance;
	/** bumped by each request and each cancel; a reply whose number is no longer current is dropped */
	private int requestId;

	public static RouteService getInstance() {
		if (instance == null) {
			instance = new RouteService();
		}
		return instance;
	}

	public void cancelRequests(Context context) {
		// Bumping the counter makes every reply still in flight stale, so none of their listeners
		// is called.
		requestId++;
	}

	public void requestDirections(final PlaceListener listener, LatLng from, LatLng to, String name, String address, String mode) {
		// Pre-increments so the new value is this request's id. Example: with requestId at 4 this
		// request gets 5, and a reply captured with 4 is dropped.
		final int id = ++requestId;
		// Coordinates are joined as lat,lng, and mode is inserted without encoding, so it must
		// already be a value the API accepts.
		String url = AppConfig.mapsApiHost + "/maps/api/directions/json?origin=" + from.latitude + "," + from.longitude
				+ "&destination=" + to.latitude + "," + to.longitude + "&mode=" + mode
				+ "&alternatives=true&key=" + AppConfig.getMapsApiKey();
		new HttpClient().get(url, new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				if (id != requestId) return;
				ArrayList<PlaceSummary> routes = null;
				// Routes are parsed only on HTTP 200. A JSON error is printed and leaves routes
				// null, so it reaches onError the same way a non-OK status does.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					try {
						routes = parseRoutes(content);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (routes != null) {
					listener.onRoutesFound(routes);
				} else {
					listener.onError(statusCode, content, "Directions");
				}
			}

			@Override
			public void onFailure(Throwable t, String content) {
				super.onFailure(t, content);
				// A connection failure is reported with status code 0.
				if (id == requestId) listener.onError(0, content, "Directions");
			}
		});
	}

	/** The routes of an OK reply, or null for any other status. */
	private ArrayList<PlaceSummary> parseRoutes(String content) throws JSONException {
		JSONObject json = new JSONObject(content);
		// A status other than OK, such as ZERO_RESULTS, gives null rather than an empty list.
		if (!"OK".equals(json.optString("status"))) return null;
		ArrayList<PlaceSummary> routes = new ArrayList<PlaceSummary>();
		JSONArray items = json.getJSONArray("routes");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			PlaceSummary route = new PlaceSummary();
			// A missing summary gives an empty title.
			route.title = item.optString("summary");
			route.encodedPolyline = item.getJSONObject("overview_polyline").getString("points");
			// Only the first leg is read; a request without waypoints returns exactly one leg.
			JSONObject legJson = item.getJSONArray("legs").getJSONObject(0);
			RouteLeg leg = new RouteLeg();
			leg.duration = textValue(legJson.getJSONObject("duration"));
			leg.distance = textValue(legJson.getJSONObject("distance"));
			JSONArray steps = legJson.getJSONArray("steps");
			for (int j = 0; j < steps.length(); j++) {
				JSONObject stepJson = steps.getJSONObject(j);
				RouteStep step = new RouteStep();
				// The instruction text is HTML, which StepsAdapter renders with Html.fromHtml.
				step.title = stepJson.optString("html_instructions");
				step.duration = textValue(stepJson.getJSONObject("duration"));
				step.distance = textValue(stepJson.getJSONObject("distance"));
				JSONObject start = stepJson.getJSONObject("start_location");
				step.position = new LatLng(start.getDouble("lat"), start.getDouble("lng"));
				leg.steps.add(step);
			}
			route.leg = leg;
			routes.add(route);
		}
		return routes;
	}

	private static TextValue textValue(JSONObject obj) throws JSONException {
		TextValue tv = new TextValue();
		// Both fields are required. A missing one throws JSONException and fails the whole parse.
		tv.text = obj.getString("text");
		tv.value = obj.getInt("value");
		return tv;
	}

	/** Decodes Google's encoded polyline format (1e5 precision). */
	public ArrayList<LatLng> decodePolyline(String encoded) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		// lat and lng accumulate because each pair is a delta from the previous point, starting at
		// 0,0. An empty string gives an empty list, and the input must not end in the middle of a
		// number.
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					// Each character minus 63 carries 5 data bits. When bit 0x20 is set, another
					// chunk of the same number follows.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Restores the sign: odd results are negative. For example, result 3 gives ~1 =
				// -2, and result 4 gives 2.
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// The integers are degrees times 1e5, so a lat sum of 3850000 becomes 38.5.
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}
