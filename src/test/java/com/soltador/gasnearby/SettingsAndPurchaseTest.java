/*
 * Robolectric tests drive MainActivity through its settings screen and back. They check that fuel
 * type, sort, map type, units and the gas-price switch reach the station list and the map, that
 * the remove-ads purchase flow shows the right dialogs and hides the ads once owned, that the
 * more-apps dialog lists the server's apps, and that PairKey caches keys. setUp points the app at
 * a local server through AppHost and gives it a US geocoder answer and a fixed GPS location.
 * tearDown stops the server and resets the purchase and the static AppConfig and GasApplication
 * values that the tests change.
 */
package com.soltador.gasnearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.soltador.gasnearby.activity.MainActivity;
import com.soltador.gasnearby.activity.SettingsActivity;
import com.soltador.iap.PurchaseManager;
import com.soltador.promo.apps.PromoDialog;
import com.soltador.promo.widget.SoltadorButton;
import com.soltador.stubs.AppHost;
import com.soltador.stubs.StandInServer;
import com.soltador.ui.model.PairKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CountryGeocoder.class)
public class SettingsAndPurchaseTest {
	/**
	 * Started fresh for each test, and stopped in tearDown.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// The search tests show that a US answer leads to the priced gas search rather than the
		// Google one.
		AppHost.CountryGeocoder.country = "US";
		AppConfig.isTestMode = false;
		AppConfig.gasPricesEnabled = true;
		// startServer rewrites the AppConfig hosts, so it has to run before any activity is
		// launched.
		server = AppHost.startServer();
		AppHost.locateAt(40.7580, -73.9855);
	}

	@After
	public void tearDown() {
		server.stop();
		// Undoes grantForTest from removeAdsUpgradeAndRestore, so later tests start with the ads
		// shown.
		PurchaseManager.getInstance().revokeForTest(AppConfig.adFreeProduct);
		AppConfig.isTestMode = false;
		AppConfig.gasPricesEnabled = true;
		// Map type, units and the change flags are altered by settingsChangesReachTheMapAndList
		// and would otherwise carry into the next launch.
		GasApplication.setMapType(0);
		GasApplication.setDistanceInKms(true);
		GasApplication.searchSettingsChanged = GasApplication.sortChanged = GasApplication.unitsChanged = false;
	}

	/**
	 * Uses the intent that MainActivity actually started for a result, so the settings screen sees
	 * the same extras the app passes.
	 */
	private SettingsActivity openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("isGasSearchSupported", false));
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/**
	 * The picks are spinner positions in the order fuel type, sort, map type, units, and at least
	 * four are required. For example, change(main, false, 3, 0, 1, 0) selects fuel 3, sort 0, map
	 * 1 and units 0 without touching the gas-price box.
	 */
	private void change(MainActivity main, boolean toggleGasPrices, int... picks) {
		SettingsActivity settings = openSettings(main);
		if (toggleGasPrices)
			((CheckBox) settings.findViewById(R.id.settings_gas_enabled)).toggle();
		int[] ids = {R.id.settings_fuel_type, R.id.settings_fuel_sort, R.id.settings_map_type, R.id.settings_units};
		for (int i = 0; i < ids.length; i++) {
			((Spinner) settings.findViewById(ids[i])).setSelection(picks[i]);
		}
		// Back is what finishes the settings screen. The result is then handed to MainActivity as
		// RESULT_OK, which makes it apply the new settings.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
	}

	private static int mapType(MainActivity main) throws Exception {
		return AppHost.map(main).getMapType();
	}

	private static boolean rowsContain(MainActivity main, String text) {
		return AppHost.rows(main).toString().contains(text);
	}

	/**
	 * Each row reads "name | address | distance | price", so field 2 is a distance such as "1.8
	 * km" and its first token is parsed. The test asserts that these values never decrease down
	 * the list. A list with zero or one row passes.
	 */
	private static void assertByDistance(List<String> rows) {
		for (int i = 1; i < rows.size(); i++) {
			assertTrue(rows.toString(), Double.parseDouble(rows.get(i - 1).split(" \\| ")[2].split(" ")[0])
					<= Double.parseDouble(rows.get(i).split(" \\| ")[2].split(" ")[0]));
		}
	}

	// Fuel and map type, then units alone, then sort alone; all kept for the next start; gas prices off, then on again.
	@Test
	public void settingsChangesReachTheMapAndList() throws Exception {
		final MainActivity main = AppHost.launch();
		assertTrue(rowsContain(main, "145 W 30th St, New York, NY 10001 | 1.2 km | $3.41"));
		// Fuel position 3 changes the price at the same station from $3.41 to $4.11. Map position
		// 1 turns out to be MAP_TYPE_SATELLITE.
		change(main, false, 3, 0, 1, 0);
		assertTrue(AppHost.waitFor(() -> rowsContain(main, "145 W 30th St, New York, NY 10001 | 1.2 km | $4.11")));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapType(main));
		change(main, false, 3, 0, 1, 1);
		// Read without waiting: switching only the units reformats the rows, with no new search
		// needed.
		List<String> byPrice = AppHost.rows(main);
		assertTrue(byPrice.toString(), byPrice.get(0).contains(" mi | ") && !byPrice.toString().contains(" km"));
		change(main, false, 3, 1, 1, 1);
		// Changing only the sort reorders the rows. The set comparison below shows that no row was
		// added or lost.
		assertTrue(AppHost.waitFor(() -> !AppHost.rows(main).equals(byPrice)));
		List<String> byDistance = AppHost.rows(main);
		assertByDistance(byDistance);
		assertEquals(new java.util.HashSet<String>(byPrice), new java.util.HashSet<String>(byDistance));
		// Clearing the in-memory values before relaunching means that the miles and satellite map
		// seen next must come from the saved settings.
		GasApplication.setMapType(0);
		GasApplication.setDistanceInKms(true);
		MainActivity again = AppHost.launch();
		assertByDistance(AppHost.rows(again));
		assertTrue(rowsContain(again, "145 W 30th St, New York, NY 10001 | 0.8 mi | $4.11"));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapType(again));
		// Turns gas prices off with the other picks unchanged. The rows return without any "$"
		// price.
		change(again, true, 3, 1, 1, 1);
		assertTrue(AppHost.waitFor(() -> !AppHost.rows(again).isEmpty() && !rowsContain(again, "$")));
		change(again, true, 3, 1, 1, 1);
		assertTrue(AppHost.waitFor(() -> rowsContain(again, "$")));
		// Also catches duplicates left by late replies from the earlier searches.
		assertTrue(AppHost.eachStationOnce(again));
	}

	// Remove ads: unpaid upgrade fails, restore finds nothing; once owned the upgrade hides the ads.
	@Test
	public void removeAdsUpgradeAndRestore() {
		// Built directly rather than through AppHost.launch. The controller is kept for the pause
		// and resume at the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View ads = main.findViewById(R.id.adContainerHome);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertTrue(((android.view.ViewGroup) ads).getChildCount() > 0);
		SettingsActivity settings = openSettings(main);
		// With nothing granted, the positive (upgrade) button ends in the failure message.
		assertEquals(main.getString(R.string.iap_failure_message), upgrade(settings, DialogInterface.BUTTON_POSITIVE));
		// Exactly one failure alert has been shown, so the failure does not stack dialogs.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& main.getString(R.string.iap_failure_message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
		// The negative button restores purchases, which finds none here.
		assertEquals(main.getString(R.string.iap_restore_no_purchase_message), upgrade(settings, DialogInterface.BUTTON_NEGATIVE));
		assertFalse(AppConfig.isTestMode);
		PurchaseManager.getInstance().grantForTest(AppConfig.adFreeProduct);
		assertEquals(main.getString(R.string.iap_success_message), upgrade(settings, DialogInterface.BUTTON_POSITIVE));
		assertTrue(main.getSharedPreferences("settings", 0).getBoolean("app_purchased", false));
		settings.onBackPressed();
		shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
		// The ad container is hidden only after a pause and resume, not when the result arrives.
		controller.pause().resume();
		assertEquals(View.GONE, ads.getVisibility());
	}

	/**
	 * Opens the remove-ads choice, presses the given button and runs the main looper so that the
	 * posted outcome is shown. The assertNotSame keeps the choice dialog's own text from being
	 * returned when no outcome dialog appeared.
	 */
	private static String upgrade(SettingsActivity settings, int button) {
		settings.findViewById(R.id.settings_remove_ads).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, alert);
		return shadowOf(alert).getMessage().toString();
	}

	// More apps (menu and promo button) lists the server's apps; a tap opens the app's link.
	@Test
	public void moreAppsListsServerApps() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_more_apps);
		PromoDialog dialog = (PromoDialog) ShadowDialog.getLatestDialog();
		final ListView list = (ListView) dialog.findViewById(R.id.promo_list);
		// The adapter is set only once the app list has been fetched from PromoConfig.appListUrl.
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.cs_app_name)).getText().toString());
		}
		assertEquals(java.util.Arrays.asList("Trip Notes", "Parking Finder", "Tire Check", "Road Weather"), names);
		// Position 1 is the second app, so its link opens as the data of a started activity.
		list.performItemClick(null, 1, 1);
		assertEquals("https://apps.example/parking-finder", shadowOf(main).getNextStartedActivity().getDataString());
		// A button created in code opens a new PromoDialog of its own.
		new SoltadorButton(main, null).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof PromoDialog && ShadowDialog.getLatestDialog() != dialog);
	}

	// PairKey.of caches one key a pair, ignoring case and keeping the first casing.
	@Test
	public void pairKeyCache() {
		PairKey first = PairKey.of("Kerosene Blend", "fuel");
		// The lookup ignores the case of both name and type.
		assertSame(first, PairKey.of("KEROSENE blend", "FUEL"));
		// The cached key keeps the casing from its first creation.
		assertEquals("Kerosene Blend", PairKey.of("kerosene blend", "fuel").name);
		assertNotSame(first, PairKey.of("Kerosene Blend", "grade"));
		assertEquals("grade", PairKey.of("Kerosene Blend", "grade").type);
	}
}
