// Launcher: Robolectric runs the app against the stand-in server and plays the phone's part
// (location fix, geocoder country, permissions), then prints what the screen shows.
// Run it with stubs/run-app.sh LAT LNG [COUNTRY]; the tests reuse its pieces.
package com.soltador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.soltador.gasnearby.AppConfig;
import com.soltador.gasnearby.activity.MainActivity;
import com.soltador.gasnearby.R;
import com.soltador.promo.PromoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CountryGeocoder.class)
public class AppHost {

	/** The device's geocoder: answers the country it is given; null makes it fail with IOException. */
	@Implements(Geocoder.class)
	public static class CountryGeocoder {
		public static String country = "US";

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
				throws IOException {
			if (country == null) {
				throw new IOException("geocoder unavailable");
			}
			Address address = new Address(Locale.US);
			address.setCountryCode(country);
			List<Address> addresses = new ArrayList<Address>();
			addresses.add(address);
			return addresses;
		}
	}

	/** Starts the stand-in server on a free port and points every host setting of the app at it. */
	public static StandInServer startServer() throws IOException {
		StandInServer server = StandInServer.start(0, new File("stubs/server/data"));
		String url = server.url();
		AppConfig.mapsApiHost = url;
		AppConfig.mapsHost = url;
		AppConfig.streetViewHost = url;
		AppConfig.lookupHost = url;
		AppConfig.gasApiUrl = url;
		PromoConfig.appListUrl = url + "/promo/apps.json";
		return server;
	}

	/** Grants the location permissions and gives the device a cached GPS fix at (lat, lng). */
	public static void locateAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Runs the main looper (and the replies of worker threads) until done, for at most 15 s. */
	public static boolean waitFor(BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** Launches MainActivity and waits until its station list has rows. */
	public static MainActivity launch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.lst_keywords);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount();
			}
		});
		return activity;
	}

	/** Once late replies have had a second to arrive: the list has rows, each station once. */
	public static boolean eachStationOnce(MainActivity activity) {
		final long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		List<String> rows = rows(activity);
		HashSet<String> stations = new HashSet<String>();
		for (String row : rows) {
			stations.add(row.split(",")[0]); // name | street, alike in Google and gas rows
		}
		return rows.size() > 0 && stations.size() == rows.size();
	}

	/** The map that MainActivity got from its SupportMapFragment. */
	public static GoogleMap map(MainActivity activity) throws Exception {
		Field field = MainActivity.class.getDeclaredField("googleMap");
		field.setAccessible(true);
		return (GoogleMap) field.get(activity);
	}

	/** The rows of the station list, one line each: the texts of its views. */
	public static List<String> rows(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.lst_keywords);
		List<String> rows = new ArrayList<String>();
		int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
		for (int i = 0; i < count; i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	static String texts(View view) {
		if (view instanceof TextView) {
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder line = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = texts(group.getChildAt(i));
				if (text.length() > 0) {
					line.append(line.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return line.toString();
	}

	@Test
	public void run() throws Exception {
		double lat = Double.parseDouble(System.getProperty("host.lat", "40.7580"));
		double lng = Double.parseDouble(System.getProperty("host.lng", "-73.9855"));
		CountryGeocoder.country = System.getProperty("host.country", "US");
		StandInServer server = startServer();
		try {
			locateAt(lat, lng);
			MainActivity activity = launch();
			System.out.println("== " + activity.getSupportActionBar().getTitle());
			for (String row : rows(activity)) {
				System.out.println(row);
			}
		} finally {
			server.stop();
		}
	}
}
