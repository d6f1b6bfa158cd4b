/*
 * Builds request URLs on AppConfig.gasApiUrl, sends them through HttpClient and turns the JSON
 * replies into MediaItem lists or a PlaceData for the Listener. search stores the point, fuel and
 * sort, clears what was loaded and asks for page 1. Each later page request reuses those stored
 * values, adds its stations to loaded and delivers only the new ones. sort reorders all of loaded
 * locally and delivers a full copy. Each Reply captures the searchId counter, which keeps replies
 * of an earlier search from reaching the listener. setApiKey and setListener must run before
 * searching, since both values are used without checks.
 */
package com.soltador.app.ui.provider.impl;

import com.net.http.async.HttpClient;
import com.net.http.async.HttpResponseHandler;
import com.soltador.app.common.model.Attachment;
import com.soltador.app.common.model.FuelType;
import com.soltador.gasnearby.AppConfig;
import com.soltador.time.TimeAgo;
import com.soltador.ui.PlaybackView;
import com.soltador.ui.model.MediaItem;
import com.soltador.ui.model.PairKey;
import com.soltador.ui.model.PlaceData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the gas-price API: pages of stations near a point, and one station's details.
 */
public class PlaybackViewImpl implements PlaybackView {
	private Listener listener;
	private String apiKey;
	private float radius;
	private float latitude, longitude;
	private FuelType fuel;
	private boolean byPrice;
	/**
	 * The page number the server last reported. It stays 0 until the first reply of a search
	 * arrives, so calling loadNextPage before then asks for page 1 again.
	 */
	private int page;
	/**
	 * Taken from has_more in the last page reply; it is false when that key is missing.
	 */
	private boolean hasMore;
	// Bumped by each new search; replies of older searches are dropped.
	private int searchId;
	/**
	 * Holds every station of the current search in arrival order until sort reorders it; search
	 * empties it.
	 */
	private final ArrayList<MediaItem> loaded = new ArrayList<MediaItem>();

	@Override
	public boolean setApiKey(String key, boolean debug) {
		apiKey = key;
		return true;
	}

	@Override
	public void setRadius(float radius) {
		this.radius = radius;
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	// Countries the service covers.
	@Override
	public boolean isCountrySupported(String country) {
		// The match ignores case, so "us" passes; null gives false.
		return "US".equalsIgnoreCase(country) || "CA".equalsIgnoreCase(country);
	}

	@Override
	public void search(float latitude, float longitude, FuelType type, boolean sortByPrice) {
		this.latitude = latitude;
		this.longitude = longitude;
		fuel = type;
		byPrice = sortByPrice;
		// Cleared together with the page state so that stations from the previous search never mix
		// into the new list.
		loaded.clear();
		page = 0;
		hasMore = false;
		// Requests sent after this line capture the new value, and Reply compares against it when
		// the answer arrives.
		searchId++;
		requestPage(1);
	}

	// Next page, in the order the search asked for.
	@Override
	public void loadNextPage() {
		requestPage(page + 1);
	}

	// Re-sorts everything loaded and delivers all of it again.
	@Override
	public void sort(final boolean sortByPrice) {
		Collections.sort(loaded, new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem a, MediaItem b) {
				// Equal prices, and distance sorting, both fall back to distance. Example: prices
				// 0, 3.10 and 2.95 sort as 2.95, then 3.10, then the 0.
				if (sortByPrice && a.price != b.price) {
					// stations without a price go last
					if (a.price == 0 || b.price == 0)
						return a.price == 0 ? 1 : -1;
					return Float.compare(a.price, b.price);
				}
				return Float.compare(a.distance, b.distance);
			}
		});
		// Hands out a copy, so the listener never holds loaded itself.
		listener.onItemsLoaded(new ArrayList<MediaItem>(loaded), hasMore);
	}

	// Loads one station's details (id = its link) and hands them to onPlaceLoaded.
	@Override
	public void loadStation(String id) {
		// -1 marks this reply as never stale, so a station's details still arrive after a new
		// search has started.
		String url = AppConfig.gasApiUrl + "/station?id=" + encode(id) + "&key=" + encode(apiKey);
		new HttpClient().get(url, new Reply(-1) {
			@Override
			void onResult(JSONObject json) throws JSONException {
				// name, lat, lng and prices are required and throw JSONException when missing.
				// address defaults to an empty string and phone to null.
				JSONObject s = json.getJSONObject("station");
				PlaceData place = new PlaceData();
				place.name = s.getString("name");
				place.address = s.optString("address");
				place.phone = s.optString("phone", null);
				place.latitude = s.getDouble("lat");
				place.longitude = s.getDouble("lng");
				place.prices = prices(s.getJSONArray("prices"));
				listener.onPlaceLoaded(place);
			}
		});
	}

	private void requestPage(int p) {
		// The fuel title is lowercased with a fixed locale, e.g. Midgrade gives midgrade. The
		// radius is cut to an int, so 4.9 becomes 4.
		String url = AppConfig.gasApiUrl + "/stations?lat=" + latitude + "&lng=" + longitude
				+ "&radius=" + (int) radius + "&fuel=" + fuel.title.toLowerCase(Locale.US)
				+ "&sort=" + (byPrice ? "price" : "distance") + "&page=" + p + "&key=" + encode(apiKey);
		// searchId is read now, so this reply belongs to the search that was current when the page
		// was requested.
		new HttpClient().get(url, new Reply(searchId) {
			@Override
			void onResult(JSONObject json) throws JSONException {
				JSONArray stations = json.getJSONArray("stations");
				List<MediaItem> items = new ArrayList<MediaItem>();
				for (int i = 0; i < stations.length(); i++) {
					items.add(toItem(stations.getJSONObject(i)));
				}
				// The page number comes from the reply, so the next request is one past whatever
				// page the server sent.
				page = json.getInt("page");
				hasMore = json.optBoolean("has_more");
				// Stored before the listener runs, so a sort started from the callback already
				// includes these stations.
				loaded.addAll(items);
				listener.onItemsLoaded(items, hasMore);
			}
		});
	}

	private MediaItem toItem(JSONObject s) throws JSONException {
		MediaItem item = new MediaItem();
		item.title = s.getString("name");
		item.description = s.optString("address");
		item.link = s.getString("id");
		// distance defaults to 0 when the key is missing.
		item.distance = (float) s.optDouble("distance", 0);
		item.latitude = s.getDouble("lat");
		item.longitude = s.getDouble("lng");
		item.attachments = prices(s.getJSONArray("prices"));
		// Compares each price's fuel name with the chosen fuel's title, ignoring case. When
		// several match, the last one wins; when none match, price and date keep their initial
		// values. A non-numeric price throws NumberFormatException, which Reply reports as a bad
		// response.
		for (Attachment a : item.attachments) {
			if (a.fuel.name.equalsIgnoreCase(fuel.title)) {
				item.price = Float.parseFloat(a.price);
				item.date = a.days;
			}
		}
		return item;
	}

	private static List<Attachment> prices(JSONArray prices) throws JSONException {
		List<Attachment> list = new ArrayList<Attachment>();
		for (int i = 0; i < prices.length(); i++) {
			JSONObject p = prices.getJSONObject(i);
			Attachment a = new Attachment();
			a.fuel = PairKey.of(p.getString("fuel"), "fuel");
			a.price = p.getString("price");
			a.days = TimeAgo.format(p.getLong("updated"));
			list.add(a);
		}
		return list;
	}

	private static String encode(String value) {
		try {
			// Every Java platform must support UTF-8, so the catch only wraps the checked
			// exception.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Connection failure or 503 → onServiceUnavailable (the caller offers a retry); any other
	 * non-200, bad JSON or status other than OK → onError. search -1 never goes stale.
	 */
	private abstract class Reply extends HttpResponseHandler {
		private final int search;

		Reply(int search) {
			this.search = search;
		}

		abstract void onResult(JSONObject json) throws JSONException;

		@Override
		public void onSuccess(int statusCode, String content) {
			super.onSuccess(statusCode, content);
			// The stale check runs first, so a 503 or an error from an older search is ignored
			// too.
			if (search != -1 && search != searchId)
				return;
			if (statusCode == 503) {
				listener.onServiceUnavailable();
				return;
			}
			try {
				JSONObject json = new JSONObject(content);
				String status = json.optString("status");
				if (statusCode == 200 && status.equals("OK")) {
					onResult(json);
				} else {
					// The message falls back in order: the reply's message, then its status, then
					// "HTTP " plus the code, e.g. "HTTP 404".
					listener.onError(json.optString("message", status.length() > 0 ? status : "HTTP " + statusCode));
				}
			} catch (JSONException | NumberFormatException e) {
				listener.onError("Bad response (HTTP " + statusCode + ")");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			if (search == -1 || search == searchId)
				listener.onServiceUnavailable();
		}
	}
}
