/*
 * Robolectric tests run station searches from MainActivity against the local server. They cover
 * the Google nearby-search path when the geocoder answers GB and the priced gas path for US,
 * including paging through the list footer, markers, info windows, ad counting, empty results,
 * connection failures, and gas API errors with a retry or a Google fallback. The helpers read
 * private fields by reflection, tap list rows (the footer included), feed MainActivity a settings
 * result that forces a new search, and wait for a newly shown dialog. setUp and tearDown set and
 * reset the static geocoder and search values.
 */
package com.soltador.gasnearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.soltador.ads.AdManager;
import com.soltador.gasnearby.activity.MainActivity;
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

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CountryGeocoder.class)
public class StationSearchTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		AppHost.CountryGeocoder.country = "US";
		AppConfig.isTestMode = false;
		AppConfig.gasPricesEnabled = true;
		// Keeps distances in km, which the expected row texts depend on.
		GasApplication.setDistanceInKms(true);
	}

	@After
	public void tearDown() {
		server.stop();
		AppHost.CountryGeocoder.country = "US";
		GasApplication.searchSettingsChanged = GasApplication.sortChanged = false;
	}

	/**
	 * getDeclaredField searches only the object's own class, so a field inherited from a
	 * superclass is not found.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Passes a freshly built view, the position and the adapter's id. A position equal to the
	 * number of data rows lands on the "show more" footer, for example 20 after the first Google
	 * page.
	 */
	static void clickRow(MainActivity a, int position) {
		ListView l = (ListView) a.findViewById(R.id.lst_keywords);
		l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
	}

	/**
	 * Sets searchSettingsChanged and clears sortChanged, then returns the settings intent with -1
	 * (RESULT_OK). MainActivity then runs a new search without a sort-only reorder.
	 */
	static void settingsResult(MainActivity a) {
		GasApplication.searchSettingsChanged = true;
		GasApplication.sortChanged = false;
		shadowOf(a).clickMenuItem(R.id.action_settings);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, null);
	}

	/**
	 * Waits for an alert that is neither the old one nor the progress dialog. On timeout it
	 * returns whatever alert is latest, and the caller's message check then fails.
	 */
	static AlertDialog dialogAfter(MainActivity a, AlertDialog old) {
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old && ShadowAlertDialog.getLatestAlertDialog() != a.progressDialog);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Google path (country GB): rows and markers from the nearby search, then the footer appends page 2.
	@Test
	public void googleSearchListsPlacesAndAppendsNextPage() throws Exception {
		// A GB answer sends the search to Google places.
		AppHost.CountryGeocoder.country = "GB";
		AppHost.locateAt(40.7580, -73.9855);
		final MainActivity a = AppHost.launch();
		List<String> rows = AppHost.rows(a);
		assertEquals(20, rows.size());
		assertEquals("Empire Petro | 300 E 60th St, New York | 2.0 km", rows.get(0));
		assertEquals("Midtown Fuel Stop | 440 W 57th St, New York | 1.2 km", rows.get(3));
		GoogleMap map = AppHost.map(a);
		assertEquals(20, map.getMarkers().size());
		assertEquals("Empire Petro", map.getMarkers().get(0).getTitle());
		// The logo shows on the Google path and is hidden on the gas path.
		assertEquals(View.VISIBLE, a.findViewById(R.id.logo_powered_by_google).getVisibility());
		View footer = (View) field(a, "showMoreFooter");
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Tapping the footer at 20 appends page 2, giving 25 rows and 25 markers. The footer hides
		// because no further page follows.
		clickRow(a, 20);
		AppHost.waitFor(() -> AppHost.rows(a).size() > 20);
		rows = AppHost.rows(a);
		assertEquals(25, rows.size());
		assertEquals("Riverside Gas | 640 W 28th St, New York | 1.9 km", rows.get(24));
		assertEquals(25, map.getMarkers().size());
		assertEquals(View.GONE, footer.getVisibility());
	}

	// Gas path: priced rows and price markers with brand logos, show more, row tap info window, marker tap, every fourth search an interstitial.
	@Test
	public void gasSearchShowsPricesAndInfoWindow() throws Exception {
		// With the search-ad counter seeded at 2, neither the launch search nor "show more"
		// requests an interstitial. Of the three settings-triggered searches below, only the third
		// does.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("ad_count_search", 2).commit();
		int ads = AdManager.interstitialRequests;
		AppHost.locateAt(40.7580, -73.9855);
		final MainActivity a = AppHost.launch();
		List<String> rows = AppHost.rows(a);
		assertEquals(10, rows.size());
		// Accepts a distance of 1.8 or 1.9 km for this station.
		assertTrue(rows.get(0), rows.get(0).matches("Riverside Gas \\| 640 W 28th St, New York, NY 10001 \\| 1\\.[89] km \\| \\$3\\.27"));
		assertEquals(View.GONE, a.findViewById(R.id.logo_powered_by_google).getVisibility());
		GoogleMap map = AppHost.map(a);
		// The title is the name and a newline, then the price with a relative age matched as any
		// number and word before "ago".
		assertTrue(map.getMarkers().get(0).getTitle().matches("Riverside Gas\n123\\(3\\.27 \\| \\d+ \\w+ ago\\)"));
		// Gas pages hold 10 rows, so the footer sits at position 10 and loads 10 more.
		clickRow(a, 10);
		AppHost.waitFor(() -> AppHost.rows(a).size() > 10);
		assertEquals(20, AppHost.rows(a).size());
		assertEquals(20, map.getMarkers().size());
		for (Marker m : map.getMarkers()) {
			// The icon's bitmap comes from the descriptor's private "bitmap" field. Its
			// Robolectric description records the resources drawn into it, which shows the brand
			// logo chosen from the title.
			String drawn = shadowOf((Bitmap) field(m.getIcon(), "bitmap")).getDescription();
			assertTrue(drawn, drawn.contains(m.getTitle().startsWith("Shell\n") ? "ic_logo_shell" : "ic_logo_default"));
		}
		clickRow(a, 0);
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		View panel = a.findViewById(R.id.drawer_left_panel);
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// The drawer settles as it is drawn, so each poll draws the window until the drawer is
		// closed.
		assertTrue(AppHost.waitFor(() -> { a.getWindow().getDecorView().draw(canvas); return !drawer.isDrawerOpen(panel); }));
		Marker first = map.getMarkers().get(0);
		// A row tap opens the info window of the matching marker.
		assertTrue(first.isInfoWindowShown());
		View info = first.getInfoWindowView();
		assertEquals("Riverside Gas", ((TextView) info.findViewById(R.id.info_name)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.info_prices)).getText().toString().startsWith("(3.27 | "));
		assertEquals("640 W 28th St, New York, NY 10001", ((TextView) info.findViewById(R.id.info_address)).getText().toString());
		// Hidden first, so that the marker tap is seen making the directions bar visible.
		a.findViewById(R.id.directionLayout).setVisibility(View.INVISIBLE);
		map.clickMarker(map.getMarkers().get(1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.directionLayout).getVisibility());
		assertEquals(ads, AdManager.interstitialRequests);
		for (int i = 2; i <= 4; i++) {
			settingsResult(a);
			AppHost.waitFor(() -> AppHost.rows(a).size() == 10);
			assertEquals(i == 4 ? ads + 1 : ads, AdManager.interstitialRequests);
		}
	}

	// An empty gas result falls back to Google; ZERO_RESULTS names the keyword; a failed Google request shows the connection dialog.
	@Test
	public void noResultsAndConnectionDialogs() throws Exception {
		// A location where the gas search comes back empty, so the app falls back to Google, which
		// answers ZERO_RESULTS.
		AppHost.locateAt(0, -30);
		// Built directly, since launch would wait for rows that never come.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = dialogAfter(a, null);
		assertEquals("No results found for \"Gas Station\" near this location.", shadowOf(d).getMessage().toString());
		assertEquals(0, AppHost.rows(a).size());
		d.dismiss();
		// With the server down and gas prices off, the next search goes to Google and fails to
		// connect.
		server.stop();
		AppConfig.gasPricesEnabled = false;
		settingsResult(a);
		assertEquals(a.getString(R.string.connection_error_message), shadowOf(dialogAfter(a, d)).getMessage().toString());
	}

	// "Show more" into a 503 offers a retry that lists the stations once; into another gas error, Google places replace the rows.
	@Test
	public void gasErrorRetriesThenFallsBackToGoogle() throws Exception {
		AppHost.locateAt(40.7580, -73.9855);
		final MainActivity a = AppHost.launch();
		// Remembered so that dialogAfter returns only the dialog caused by the failing request.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		server.failGasWith(503);
		clickRow(a, 10);
		AlertDialog d = dialogAfter(a, before);
		assertEquals(a.getString(R.string.api_retry_message), shadowOf(d).getMessage().toString());
		// The failure is cleared before the retry button is pressed, so the retried request
		// succeeds.
		server.failGasWith(0);
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The retried page is listed once, with no duplicates.
		assertTrue(AppHost.eachStationOnce(a));
		// A 500 error leads to Google places replacing the gas rows, so the first row has no
		// price.
		server.failGasWith(500);
		clickRow(a, 10);
		AppHost.waitFor(() -> AppHost.rows(a).size() > 0 && !AppHost.rows(a).get(0).contains("$"));
		assertEquals("Empire Petro | 300 E 60th St, New York | 2.0 km", AppHost.rows(a).get(0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.logo_powered_by_google).getVisibility());
		assertTrue(AppHost.eachStationOnce(a));
	}
}
