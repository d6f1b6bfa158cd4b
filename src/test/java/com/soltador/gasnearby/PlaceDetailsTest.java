/*
 * Robolectric tests of the detail screens. launchAt chooses the country the geocoder returns,
 * places the user and waits for result rows. openDetails clicks a marker's info window, checks
 * that the started intent targets PlacesDetailViewActivity and builds that activity from it. The
 * tests cover a Google place page, a gas station's price tiles, street view, the details parser's
 * rules and TimeAgo wording. tearDown resets the geocoder country and clears
 * GasApplication.selectedPlace, since both are static and would carry into the next test.
 */
package com.soltador.gasnearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;
import com.soltador.app.common.model.*;
import com.soltador.gasnearby.activity.*;
import com.soltador.gasnearby.places.*;
import com.soltador.gasnearby.places.model.PlaceSummary;
import com.soltador.stubs.*;
import com.soltador.time.TimeAgo;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CountryGeocoder.class)
public class PlaceDetailsTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		AppConfig.isTestMode = false;
		AppConfig.gasPricesEnabled = true;
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		AppHost.CountryGeocoder.country = "US";
		// googlePlaceDetails reads selectedPlace once a details screen has opened, so it is
		// cleared after each test.
		GasApplication.selectedPlace = null;
	}

	private ActivityController<MainActivity> launchAt(String country, double lat, double lng) {
		AppHost.CountryGeocoder.country = country;
		AppHost.locateAt(lat, lng);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until the first search has filled the result list.
		assertTrue(AppHost.waitFor(() -> !AppHost.rows(c.get()).isEmpty()));
		return c;
	}

	private static PlacesDetailViewActivity openDetails(MainActivity main, Marker marker) throws Exception {
		AppHost.map(main).getOnInfoWindowClickListener().onInfoWindowClick(marker);
		// The info-window click starts the details screen for a result. googlePlaceDetails later
		// checks the result code it sets.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PlacesDetailViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PlacesDetailViewActivity.class, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(Activity a, int id) {
		return (T) a.findViewById(id);
	}

	private static String text(Object o, int id) {
		// Searches from the decor view when given an Activity, or directly in the given View.
		View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// A tap on a link of the view: it must be clickable and open the link's target.
	private static Intent tap(Activity a, int id) {
		// Only the first URLSpan is clicked. The text must use LinkMovementMethod so a real tap on
		// the span reaches it.
		TextView v = find(a, id);
		assertTrue(v.getMovementMethod() instanceof LinkMovementMethod);
		((Spanned) v.getText()).getSpans(0, v.length(), URLSpan.class)[0].onClick(v);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent;
	}

	private static String today() {
		// The full English weekday name, compared with the day names of the hours rows.
		return new SimpleDateFormat("EEEE", Locale.US).format(new Date());
	}

	@Test // Google place: header, types, price level, links, hours, reviews, photos; gallery at the tapped photo; link; up; no connection
	public void googlePlaceDetails() throws Exception {
		// A GB position yields Google places rather than gas prices.
		MainActivity main = launchAt("GB", 51.5074, -0.1278).get();
		PlacesDetailViewActivity d = openDetails(main, AppHost.map(main).getMarkers().get(0));
		LinearLayout hours = find(d, R.id.pd_hours_container), reviews = find(d, R.id.pd_review_container),
				photos = find(d, R.id.galary_container);
		// Hours and photos fill in asynchronously, so the test waits for both before reading
		// anything.
		assertTrue(AppHost.waitFor(() -> hours.getChildCount() > 0 && photos.getChildCount() > 0));
		assertEquals(GasApplication.selectedPlace.getName(), text(d, R.id.pd_title));
		assertEquals(GasApplication.selectedPlace.getAddress(), text(d, R.id.pd_address));
		// The raw types are shown as readable words joined by ", ", as detailsParsingRules traces.
		assertEquals("Gas station, Convenience store", text(d, R.id.pd_types));
		assertEquals("$$$$", text(d, R.id.pd_price_tier));
		assertTrue(text(d, R.id.pd_web).matches("https://.+\\.example/"));
		assertTrue(text(d, R.id.pd_phone).startsWith("020 7946 01"));
		// The phone link dials: the intent data is "tel:" followed by the shown number.
		assertEquals("tel:" + text(d, R.id.pd_phone), tap(d, R.id.pd_phone).getDataString());
		assertEquals(text(d, R.id.pd_web), tap(d, R.id.pd_web).getDataString());
		// Fourteen children: the seven day rows sit at even indices, and the odd children are not
		// read.
		assertEquals(14, hours.getChildCount());
		for (int i = 0; i < 14; i += 2) {
			View row = hours.getChildAt(i);
			String day = text(row, R.id.hours_day), value = text(row, R.id.hours_timing);
			// The day name is each assertion's failure message. Only the first row reads Closed.
			assertEquals(day, i == 0, value.equals("Closed"));
			// Only Saturday has two periods, shown on two lines.
			assertEquals(day, day.equals("Saturday"), value.equals("08:00 AM - 12:00 PM\n01:00 PM - 08:00 PM"));
			// Only today's row has a ColorDrawable background.
			assertEquals(day.equals(today()), row.getBackground() instanceof ColorDrawable);
		}
		assertEquals(3, reviews.getChildCount());
		// A review's age reads like "3 Days ago" or "1 Week ago".
		assertTrue(text(reviews.getChildAt(0), R.id.r_duration).matches("\\d+ (Day|Week)s? ago"));
		assertFalse(text(reviews.getChildAt(0), R.id.r_user_name).isEmpty());
		assertEquals(3, photos.getChildCount());
		// The third photo's image loads asynchronously, so the test waits for its drawable.
		assertTrue(AppHost.waitFor(() -> ((ImageView) photos.getChildAt(2)).getDrawable() != null));

		// Clicking the second photo opens the gallery at page 1 of 3.
		photos.getChildAt(1).performClick();
		Intent gallery = shadowOf(d).getNextStartedActivity();
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
		ViewPager pager = find(g, R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		// At index 2, the last page, the pager should hold exactly two live pages: the current one
		// and its left neighbour. Both must have the spinner hidden and an image set.
		assertTrue(AppHost.waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				if (page.findViewById(R.id.loading).getVisibility() == View.VISIBLE
						|| ((ImageView) page.findViewById(R.id.image)).getDrawable() == null) return false;
			}
			return pager.getChildCount() == 2;
		}));
		// The gallery intent carries the image urls, and the second ends with maxwidth=1600.
		assertTrue(gallery.getStringArrayListExtra("com.soltador.gasnearby.GALLERY_IMAGES").get(1).endsWith("maxwidth=1600"));
		shadowOf(g).clickMenuItem(android.R.id.home);
		assertTrue(g.isFinishing());

		// One second of looper time passes before the menu's link item is checked for visibility.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(d).getOptionsMenu().findItem(R.id.btn_g_plus).isVisible());
		shadowOf(d).clickMenuItem(R.id.btn_g_plus);
		Intent link = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The link item opens a Google Maps address built from the place's cid.
		assertTrue(link.getDataString().startsWith("https://maps.google.com/?cid="));
		shadowOf(d).clickMenuItem(android.R.id.home);
		assertTrue(d.isFinishing());
		// Going up finishes the details screen with result code 1.
		assertEquals(1, shadowOf(d).getResultCode());

		// Even with the server stopped, the detail page opens and does not finish.
		server.stop(); // no connection: the page opens all the same
		assertFalse(openDetails(main, AppHost.map(main).getMarkers().get(1)).isFinishing());
	}

	@Test // gas station: one coloured price tile per fuel, two a row; back on the map "show more" still appends
	public void gasStationDetailsThenShowMore() throws Exception {
		ActivityController<MainActivity> c = launchAt("US", 40.7580, -73.9855);
		MainActivity main = c.get();
		Marker hudson = null;
		// Picks the marker whose snippet matches the station's address; if none matches, hudson
		// stays null.
		for (Marker m : AppHost.map(main).getMarkers()) if ("145 W 30th St, New York, NY 10001".equals(m.getSnippet())) hudson = m;
		PlacesDetailViewActivity d = openDetails(main, hudson);
		// main is paused while the details show and resumed after up, so the show-more check runs
		// on a resumed activity.
		c.pause();
		LinearLayout row1 = find(d, R.id.pd_price_container_1), row2 = find(d, R.id.pd_price_container_2);
		assertTrue(AppHost.waitFor(() -> row1.getChildCount() > 0));
		assertEquals("Hudson Fuel", text(d, R.id.pd_title));
		// Four fuels, two tiles per row: REGULAR is first in row 1, and DIESEL is second in row 2.
		assertEquals(2, row1.getChildCount());
		assertEquals(2, row2.getChildCount());
		View regular = row1.getChildAt(0), diesel = row2.getChildAt(1);
		assertEquals("REGULAR", text(regular, R.id.gd_gas_type));
		assertEquals("$3.41", text(regular, R.id.gd_price_value));
		assertTrue(text(regular, R.id.gd_price_days).matches("\\d+ \\w+ ago"));
		// Each tile's background takes the colour resource of its fuel.
		assertEquals(d.getColor(R.color.regular), ((ColorDrawable) regular.getBackground()).getColor());
		assertEquals("DIESEL", text(diesel, R.id.gd_gas_type));
		assertEquals("$4.11", text(diesel, R.id.gd_price_value));
		assertEquals(d.getColor(R.color.diesel), ((ColorDrawable) diesel.getBackground()).getColor());

		shadowOf(d).clickMenuItem(android.R.id.home);
		c.resume();
		ListView list = find(main, R.id.lst_keywords);
		// The last adapter entry is the show-more footer, and clicking it must append rows.
		int before = AppHost.rows(main).size(), footer = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, list.getAdapter().getItemId(footer));
		assertTrue(AppHost.waitFor(() -> AppHost.rows(main).size() > before));
	}

	@Test // the direction bar's street view opens the selected station's panorama; home returns
	public void streetViewAtSelectedStation() throws Exception {
		MainActivity main = launchAt("GB", 51.5074, -0.1278).get();
		// The second marker is used, so the panorama must follow the selected station rather than
		// the first one.
		Marker marker = AppHost.map(main).getMarkers().get(1);
		AppHost.map(main).clickMarker(marker);
		find(main, R.id.streetviewBt).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		StreetViewActivity s = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
		// A one-element array lets the lambda hand the panorama back to the test.
		StreetViewPanorama[] panorama = new StreetViewPanorama[1];
		((SupportStreetViewPanoramaFragment) s.getSupportFragmentManager().findFragmentById(R.id.street_view_panorama))
				.getStreetViewPanoramaAsync(p -> panorama[0] = p);
		// Idling runs the asynchronous panorama callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(marker.getPosition(), panorama[0].getLocation().position);
		shadowOf(s).clickMenuItem(android.R.id.home);
		assertTrue(s.isFinishing());
	}

	@Test // hours merged per day (a period past midnight files under its closing day), closed days, today; types line; aspect rating; no connection heard
	public void detailsParsingRules() throws Exception {
		// Types include establishment and an unknown "a". The second review has no aspects.
		// Periods run Monday 09:00 to 17:30, two on Tuesday, and one from Friday 22:00 to Saturday
		// 02:00, with day 0 being Sunday.
		String json = "{status:'OK',result:{id:'x',types:['gas_station','establishment','car_wash','a'],"
				+ "reviews:[{aspects:[{rating:3},{rating:2}]},{text:'t'}],opening_hours:{periods:["
				+ "{open:{day:1,time:'0900'},close:{day:1,time:'1730'}},{open:{day:2,time:'0900'},close:{day:2,time:'1200'}},"
				+ "{open:{day:2,time:'1300'},close:{day:2,time:'1800'}},{open:{day:5,time:'2200'},close:{day:6,time:'0200'}}]}}}";
		Place[] got = new Place[1];
		String[] error = new String[1];
		PlaceDetailsLoader loader = PlaceDetailsLoader.getInstance();
		loader.setResultHandler(new PlaceListener() {
			public void onRoutesFound(ArrayList<PlaceSummary> routes) {}
			public void onDetailsLoaded(Place place) { got[0] = place; }
			public void onError(int code, String content, String type) { error[0] = code + type; }
		});
		// parseDetails is private and is called by reflection. It reports through the handler set
		// above.
		Method parse = PlaceDetailsLoader.class.getDeclaredMethod("parseDetails", String.class);
		parse.setAccessible(true);
		parse.invoke(loader, json);
		// establishment is dropped, and each other type is shown with spaces and a capital first
		// letter.
		assertEquals("Gas station, Car wash, A", got[0].getCategory());
		// The aspect ratings 3 and 2 average 2.5, and 2.5 × 5 / 3 = 25/6 ≈ 4.167, the mean
		// rescaled from 3 to 5.
		assertEquals(25f / 6, got[0].getReviewList().get(0).publicRating, 1e-4);
		// A review without aspects rates 0.
		assertEquals(0f, got[0].getReviewList().get(1).publicRating, 0);
		List<Tag> tags = got[0].getTagList();
		// Index 4 (Thursday) has no period and is closed. Friday's 22:00 to 02:00 period appears
		// under index 6, its closing day, so index 5 is closed.
		String[] expected = { null, "09:00 AM - 05:30 PM", "09:00 AM - 12:00 PM\n01:00 PM - 06:00 PM", null, null, null, "10:00 PM - 02:00 AM" };
		assertEquals(7, tags.size());
		for (int i = 0; i < 7; i++) {
			Tag t = tags.get(i);
			// Tags come in day order, index i for day i. closed must be set exactly for days
			// without hours, and today is set by matching the day name.
			assertEquals(i, t.day);
			assertEquals(expected[i] == null, t.closed);
			if (expected[i] != null) assertEquals(expected[i], t.value);
			assertEquals(t.dayName.equals(today()), t.today);
		}
		server.stop();
		// With the server stopped, loadDetails must report an error with code 0 and type "Details"
		// through the same handler.
		loader.loadDetails("x");
		assertTrue(AppHost.waitFor(() -> "0Details".equals(error[0])));
	}

	@Test // each unit, singular and plural, measured from now however long the classes have been loaded; now is never negative
	public void timeAgoUnits() throws Exception {
		// TimeAgo and the loader are touched first, then 1.1 s passes, so any time captured when
		// the classes loaded is older than now.
		TimeAgo.format(0);
		PlaceDetailsLoader loader = PlaceDetailsLoader.getInstance();
		Thread.sleep(1100);
		long now = System.currentTimeMillis() / 1000, min = 60, hour = 3600, day = 86400;
		// Each offset in seconds maps to the text at the same index. For example, 20 days gives "2
		// Weeks ago", 30 days gives "1 Month ago" and 800 days gives "2 Years ago". Minute, Day,
		// Week, Month and Year are capitalised, but hour is not.
		long[] ago = { min, 5 * min, hour, 3 * hour, day, 2 * day, 7 * day, 20 * day, 30 * day, 90 * day, 360 * day, 800 * day };
		String[] want = { "1 Minute ago", "5 Minutes ago", "1 hour ago", "3 hours ago", "1 Day ago", "2 Days ago",
				"1 Week ago", "2 Weeks ago", "1 Month ago", "3 Months ago", "1 Year ago", "2 Years ago" };
		for (int i = 0; i < ago.length; i++) assertEquals(want[i], TimeAgo.format(now - ago[i]));
		assertEquals("2 Days ago", loader.timeAgo(now - 2 * day));
		// Either 0 or 1, since a second may tick between computing now and the call.
		assertTrue(TimeAgo.format(now).matches("[01] Seconds ago"));
		assertTrue(loader.timeAgo(now).matches("[01] Seconds ago"));
	}
}
