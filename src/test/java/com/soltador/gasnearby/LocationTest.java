/*
 * Robolectric tests of how MainActivity gets a position. They cover a GPS fix, falling back to an
 * IP lookup when location is off, deciding the country when the device geocoder fails, the
 * no-connection dialog, and isBetterLocation's rules together with the GPS timeout. setUp resets
 * static config, starts the server, grants both location permissions and gets the LocationManager.
 * The manager's shadow lets a test read the registered listeners and push fixes into them. start()
 * runs the activity through setup() and idles the main looper, so posted startup work has run
 * before any assertion.
 */
package com.soltador.gasnearby;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.soltador.gasnearby.activity.MainActivity;
import com.soltador.gasnearby.places.LocationLookup;
import com.soltador.stubs.AppHost;
import com.soltador.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CountryGeocoder.class)
public class LocationTest {
	private StandInServer server;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		AppHost.CountryGeocoder.country = "US";
		AppConfig.isTestMode = false;
		AppConfig.gasPricesEnabled = true;
		server = AppHost.startServer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void tearDown() {
		server.stop();
		// Restored because geocoderFailureUsesGeocodeApi sets it to null.
		AppHost.CountryGeocoder.country = "US";
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static CameraPosition camera(MainActivity activity) throws Exception {
		return AppHost.map(activity).getCameraPosition();
	}

	/**
	 * Builds a Location with the given provider, position, time in milliseconds and accuracy in
	 * metres. isBetterLocation compares these fields.
	 */
	private static Location fix(String provider, double lat, double lng, long time, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	/**
	 * Prices are detected by a "$" in the first row's text. The size check comes first, so an
	 * empty list gives false.
	 */
	private static boolean hasPrices(MainActivity activity) {
		return AppHost.rows(activity).size() > 0 && AppHost.rows(activity).get(0).contains("$");
	}

	private static String message(Dialog dialog) {
		// String.valueOf turns a null message into "null" rather than throwing.
		return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
	}

	@Test // A first GPS fix centres the camera at zoom 14 and leads to a gas search with prices; a worse fix later leaves the camera.
	public void gpsFixCentresMapAndSearches() throws Exception {
		final MainActivity activity = start();
		long t = System.currentTimeMillis();
		// The fix goes straight to the activity's first GPS listener, as if the provider had
		// reported it.
		shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).get(0)
				.onLocationChanged(fix(GPS_PROVIDER, 40.7580, -73.9855, t, 10));
		// Once a fix has arrived, the latest dialog must not be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		CameraPosition camera = camera(activity);
		assertEquals(40.7580, camera.target.latitude, 1e-6);
		assertEquals(-73.9855, camera.target.longitude, 1e-6);
		assertEquals(14f, camera.zoom, 0f);
		assertTrue(AppHost.waitFor(() -> hasPrices(activity)));
		// Records the camera target once prices are listed.
		LatLng fitted = camera(activity).target;
		// This fix is 30 s newer, but its accuracy is 400 m against 10 m. It must leave the camera
		// where the search left it.
		shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).get(0)
				.onLocationChanged(fix(GPS_PROVIDER, 40.7620, -73.9800, t + 30000, 400));
		assertEquals(fitted, camera(activity).target);
	}

	@Test // GPS and network off: GPS dialog Skip, location-off dialog Skip, then the IP lookup point; a reply without numbers is dropped.
	public void locationOffFallsBackToIpLookup() throws Exception {
		// parseLocation is private, so reflection calls it.
		Method parse = LocationLookup.class.getDeclaredMethod("parseLocation", String.class);
		parse.setAccessible(true);
		// A reply with an empty latitude and a non-numeric longitude must be dropped without an
		// exception, since invoke would wrap one and fail the test.
		parse.invoke(LocationLookup.getInstance(), "{latitude:'',longitude:'x'}"); // no numbers: dropped
		// The server answers IP lookups with this point, and the camera must reach it later.
		server.setLookupPoint(40.7484, -73.9857);
		// Both providers are off, which brings up the GPS dialog first.
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
		final MainActivity activity = start();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.gps_message), message(gps));
		// BUTTON_NEGATIVE is Skip. After the looper idles, skipping the GPS dialog brings up the
		// location-off dialog.
		gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.location_enable_message), message(off));
		off.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GoogleMap map = AppHost.map(activity);
		// Skipping that dialog too leads to the lookup point, a toast saying the IP location is
		// used, zoom 14 and then a priced search.
		assertTrue(AppHost.waitFor(() -> map.getCameraPosition().target.latitude == 40.7484));
		assertEquals(activity.getString(R.string.toast_ip_location), ShadowToast.getTextOfLatestToast());
		assertEquals(14f, camera(activity).zoom, 0f);
		assertTrue(AppHost.waitFor(() -> hasPrices(activity)));
	}

	@Test // The device geocoder fails: the geocode API's country decides (GB Google places, two fixes in a row; US gas prices), each station once.
	public void geocoderFailureUsesGeocodeApi() {
		// A null country makes the device geocoder fail, so the geocode API's country decides.
		AppHost.CountryGeocoder.country = null;
		final MainActivity gb = start();
		LocationListener gps = shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).get(0);
		// Two fixes at the same point in quick succession, the second more accurate.
		// eachStationOnce then checks that no station is listed twice.
		gps.onLocationChanged(fix(GPS_PROVIDER, 51.5074, -0.1278, System.currentTimeMillis(), 50));
		gps.onLocationChanged(fix(GPS_PROVIDER, 51.5074, -0.1278, System.currentTimeMillis(), 10));
		assertTrue(AppHost.eachStationOnce(gb));
		// In GB the results are Google places, which carry no "$" price.
		assertFalse(hasPrices(gb));
		// A second activity at a US point. With the geocoder still failing, the API's US answer
		// brings gas prices.
		AppHost.locateAt(40.7580, -73.9855);
		final MainActivity us = start();
		assertTrue(AppHost.waitFor(() -> hasPrices(us)));
		assertTrue(AppHost.eachStationOnce(us));
	}

	@Test // No connection: the connection dialog at start and again instead of the search.
	public void noConnectionShowsDialogAndDoesNotSearch() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHost.locateAt(40.7580, -73.9855);
		final MainActivity activity = start();
		final String text = activity.getString(R.string.connection_error_message);
		// Counts shown AlertDialogs with the connection message. There must be exactly two: one at
		// start and one where the search would run.
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && text.equals(message(d))).count() == 2));
		assertEquals(0, AppHost.rows(activity).size());
	}

	@Test // isBetterLocation's branches; no GPS fix in 10 s registers a network request, whose fix is used; none after the screen is left.
	public void betterLocationRulesAndGpsTimeout() throws Exception {
		// This activity is destroyed before any fix. Its pending GPS timeout must not register a
		// network listener later, and the listener counts below show that.
		Robolectric.buildActivity(MainActivity.class).setup().destroy(); // left before a fix: its timeout is cancelled
		MainActivity activity = start();
		Method better = MainActivity.class.getDeclaredMethod("isBetterLocation", Location.class, Location.class);
		better.setAccessible(true);
		// min is one minute in milliseconds, the unit of Location time.
		long t = System.currentTimeMillis(), min = 60000L;
		Location base = fix(GPS_PROVIDER, 0, 0, t, 50);
		// Any fix is better than none.
		assertTrue((Boolean) better.invoke(activity, base, null));
		// A fix 15 minutes newer wins even at 1000 m accuracy, and one 15 minutes older loses even
		// at 5 m.
		assertTrue((Boolean) better.invoke(activity, fix(GPS_PROVIDER, 0, 0, t + 15 * min, 1000), base));
		assertFalse((Boolean) better.invoke(activity, fix(GPS_PROVIDER, 0, 0, t - 15 * min, 5), base));
		// One minute older, it wins if more accurate (20 m against 50 m) and loses if less
		// accurate (80 m).
		assertTrue((Boolean) better.invoke(activity, fix(GPS_PROVIDER, 0, 0, t - min, 20), base));
		assertFalse((Boolean) better.invoke(activity, fix(GPS_PROVIDER, 0, 0, t - min, 80), base));
		// One minute newer, it wins with equal accuracy or at 100 m worse from the same provider.
		assertTrue((Boolean) better.invoke(activity, fix(GPS_PROVIDER, 0, 0, t + min, 50), base));
		assertTrue((Boolean) better.invoke(activity, fix(GPS_PROVIDER, 0, 0, t + min, 150), base));
		// The same 100 m worse fix loses when it comes from another provider, and a fix 250 m
		// worse loses even from GPS.
		assertFalse((Boolean) better.invoke(activity, fix(NETWORK_PROVIDER, 0, 0, t + min, 150), base));
		assertFalse((Boolean) better.invoke(activity, fix(GPS_PROVIDER, 0, 0, t + min, 300), base));

		// No network listener at first, and still none after 9 s of main-looper time. One appears
		// at 10 s, so the GPS timeout is 10 s of looper time, and only the live activity
		// registers.
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners(NETWORK_PROVIDER).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners(NETWORK_PROVIDER).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(NETWORK_PROVIDER).size());
		// The simulated network fix reaches that listener. The tower toast and zoom 14 show the
		// fix was used.
		shadowOf(lm).simulateLocation(fix(NETWORK_PROVIDER, 40.7580, -73.9855, t, 500));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.toast_tower_location), ShadowToast.getTextOfLatestToast());
		assertEquals(14f, camera(activity).zoom, 0f);
	}
}
