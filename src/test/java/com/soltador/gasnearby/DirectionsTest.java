/*
 * Robolectric tests of the directions flow. setUp starts the server, places the user at a fixed
 * point, launches MainActivity and clicks the first station marker, so each test starts with that
 * station selected. showRoutes presses a travel-mode button and waits for the route list. routes()
 * reads the PlaceSummary entries after the list's first entry. The tests check route rows and
 * polylines, stepping through one route's pager, how back unwinds, and RouteService's decoding,
 * dropping of stale replies and choice of the shortest route.
 */
package com.soltador.gasnearby;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.soltador.gasnearby.activity.MainActivity;
import com.soltador.app.common.model.Place;
import com.soltador.gasnearby.places.PlaceListener;
import com.soltador.gasnearby.places.RouteService;
import com.soltador.gasnearby.places.model.PlaceSummary;
import com.soltador.gasnearby.places.model.RouteLeg;
import com.soltador.gasnearby.places.model.TextValue;
import com.soltador.stubs.AppHost;
import com.soltador.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CountryGeocoder.class)
public class DirectionsTest {
	/**
	 * BLUE marks the shortest route, and GREY marks every other drawn route.
	 */
	static final int BLUE = Color.parseColor("#3366ff"), GREY = Color.parseColor("#707070");
	StandInServer server;
	MainActivity activity;
	GoogleMap map;
	ListView routeList;
	Marker station;

	@Before
	public void setUp() throws Exception {
		// Static fields outlive a single test, so every setUp sets them again: country US, test
		// mode off, gas prices on.
		AppHost.CountryGeocoder.country = "US";
		AppConfig.isTestMode = false;
		AppConfig.gasPricesEnabled = true;
		server = AppHost.startServer();
		// Set before launch. drivingRoutesFromTheServer expects the first polyline to start at
		// this latitude.
		AppHost.locateAt(40.7580, -73.9855);
		activity = AppHost.launch();
		map = AppHost.map(activity);
		routeList = (ListView) activity.findViewById(R.id.lst_alternate_direction);
		// The first marker becomes the test's station. Clicking it selects it, and the direction
		// buttons and labels then refer to it.
		station = map.getMarkers().get(0);
		map.clickMarker(station);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits for more than one adapter entry, because entry 0 is not a route. It then pauses before
	 * reading the routes.
	 */
	List<PlaceSummary> showRoutes(int button) {
		activity.findViewById(button).performClick();
		assertTrue(AppHost.waitFor(() -> routeList.getAdapter() != null && routeList.getAdapter().getCount() > 1));
		pause();
		return routes();
	}

	/**
	 * Waits 600 ms of wall-clock time through waitFor, ignoring its result, so work posted
	 * meanwhile can run.
	 */
	static void pause() {
		final long end = System.currentTimeMillis() + 600;
		AppHost.waitFor(() -> System.currentTimeMillis() > end);
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Picks the route with the smallest leg duration. The strict < keeps the earlier route on a
	 * tie. It then expects one polyline per route: all grey except the last, which is blue and
	 * matches the shortest route's decoded points.
	 */
	void assertShortestBlue() {
		PlaceSummary shortest = routes().get(0);
		for (PlaceSummary r : routes()) if (r.leg.duration.value < shortest.leg.duration.value) shortest = r;
		List<Polyline> lines = map.getPolylines();
		assertEquals(routes().size(), lines.size());
		for (int i = 0; i < lines.size(); i++) assertEquals(i < lines.size() - 1 ? GREY : BLUE, lines.get(i).getColor());
		assertEquals(RouteService.getInstance().decodePolyline(shortest.encodedPolyline), lines.get(lines.size() - 1).getPoints());
	}

	List<PlaceSummary> routes() {
		List<PlaceSummary> routes = new ArrayList<PlaceSummary>();
		// Starts at entry 1, so routes().get(i) is adapter entry i + 1.
		for (int i = 1; i < routeList.getAdapter().getCount(); i++) routes.add((PlaceSummary) routeList.getAdapter().getItem(i));
		return routes;
	}

	// Driving routes from the user's position to the station: rows, lines, shortest in blue, padding.
	@Test
	public void drivingRoutesFromTheServer() {
		List<PlaceSummary> routes = showRoutes(R.id.drivingBt);
		// The server answers the driving request with three alternatives.
		assertEquals(3, routes.size());
		// The destination label must equal the first line of the marker title, before any newline.
		assertEquals(station.getTitle().split("\n")[0], text(activity.findViewById(R.id.popup_directions), R.id.txt_to));
		for (int i = 0; i < routes.size(); i++) {
			PlaceSummary r = routes.get(i);
			// Distance in metres over five times the duration in seconds means faster than 5 m/s
			// (18 km/h), which marks the replies as driving routes.
			assertTrue(r.leg.distance.value > 5 * r.leg.duration.value);
			// Row i + 1 belongs to route i, matching the offset in routes().
			View row = routeList.getAdapter().getView(i + 1, null, routeList);
			assertEquals("via " + r.title, text(row, R.id.route_title));
			assertEquals(r.leg.duration.text, text(row, R.id.route_duration));
			assertEquals(r.leg.distance.text, text(row, R.id.route_distance));
		}
		assertShortestBlue();
		// Polyline 0 must start at the user's latitude and end at the station's longitude, within
		// 1e-4 degrees.
		List<LatLng> line = map.getPolylines().get(0).getPoints();
		assertEquals(40.7580, line.get(0).latitude, 1e-4);
		assertEquals(station.getPosition().longitude, line.get(line.size() - 1).longitude, 1e-4);
		View popup = activity.findViewById(R.id.popup_directions);
		assertTrue(popup.getHeight() > 0);
		// Padding is 0 on every side except the second value, which is the popup's height. This
		// matches the left, top, right, bottom order of GoogleMap.setPadding.
		assertArrayEquals(new int[] { 0, popup.getHeight(), 0, 0 }, map.getPadding());
	}

	// Tapping a route: the synthetic first step, then next/back through the pager, the buttons hidden at the ends.
	@Test
	public void steppingThroughARoute() {
		// get(1) is the second route, which is adapter entry 2, the entry clicked on the next
		// line.
		PlaceSummary route = showRoutes(R.id.drivingBt).get(1);
		routeList.performItemClick(routeList.getAdapter().getView(2, null, routeList), 2, 2);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.stepsViewPage);
		View back = activity.findViewById(R.id.steps_btn_back), next = activity.findViewById(R.id.steps_btn_next);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.steps_pager_container).getVisibility());
		assertEquals(View.GONE, routeList.getVisibility());
		// The pager has one page more than the leg has steps. Page 0 is a summary page with the
		// station, the route title and the total duration.
		int count = route.leg.steps.size() + 1;
		assertEquals(count, pager.getAdapter().getCount());
		// Building page 0 into a spare FrameLayout lets the test read its texts.
		View first = (View) pager.getAdapter().instantiateItem(new FrameLayout(activity), 0);
		assertEquals(station.getTitle().split("\n")[0], text(first, R.id.step_title));
		assertEquals(route.title, text(first, R.id.step_summary));
		assertEquals(route.leg.duration.text, text(first, R.id.step_duration));
		// Once a route is chosen, only its line stays on the map.
		assertEquals(1, map.getPolylines().size());
		assertEquals(View.GONE, back.getVisibility());
		// Each next click moves one page and shows back. After count − 1 clicks the pager is on
		// the last page.
		for (int i = 1; i < count; i++) {
			assertEquals(View.VISIBLE, next.getVisibility());
			next.performClick();
			assertEquals(i, pager.getCurrentItem());
			assertEquals(View.VISIBLE, back.getVisibility());
		}
		// On the last page, next is hidden.
		assertEquals(View.GONE, next.getVisibility());
		// count − 1 back clicks return the pager to page 0, where back is hidden again.
		for (int i = count - 1; i > 0; i--) back.performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	// Back: steps -> routes (shortest redrawn), routes -> station markers, then the activity finishes.
	@Test
	public void backUnwinds() {
		// The marker count before routing, which must be restored after unwinding.
		int stations = map.getMarkers().size();
		showRoutes(R.id.bicyclingBt);
		// Entry 3 is the third bicycling route.
		routeList.performItemClick(routeList.getAdapter().getView(3, null, routeList), 3, 3);
		// The first back leaves the steps for the route list and redraws every route, with the
		// shortest in blue.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, routeList.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.steps_pager_container).getVisibility());
		assertShortestBlue();
		// The second back closes the popup, clears all polylines and restores the same number of
		// station markers, without finishing.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.popup_directions).getVisibility());
		assertEquals(0, map.getPolylines().size());
		assertEquals(stations, map.getMarkers().size());
		assertFalse(activity.isFinishing());
		// Only the third back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Builds a minimal route whose title and encoded polyline are the same string. A null secs
	 * leaves leg null, which tests the legless case of the shortest-route rule.
	 */
	static PlaceSummary route(String line, Integer secs) {
		PlaceSummary r = new PlaceSummary();
		r.title = line;
		r.encodedPolyline = line;
		if (secs != null) {
			r.leg = new RouteLeg();
			r.leg.duration = new TextValue();
			r.leg.duration.value = secs;
		}
		return r;
	}

	// decodePolyline on Google's example; older replies dropped; shortest: ties keep the earlier, legless skipped unless first.
	@Test
	public void routeRules() {
		RouteService rs = RouteService.getInstance();
		// The decoder must turn the full string into exactly these three points, in order.
		assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)),
				rs.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@"));
		final List<String> got = new ArrayList<String>();
		PlaceListener l = new PlaceListener() {
			public void onRoutesFound(ArrayList<PlaceSummary> routes) {
				// Labels a reply "driving" with the same over-5-m/s test used above, and "slow"
				// otherwise. An error adds its type instead.
				got.add(routes.get(0).leg.distance.value > 5 * routes.get(0).leg.duration.value ? "driving" : "slow");
			}
			public void onDetailsLoaded(Place place) {
			}
			public void onError(int code, String content, String type) {
				got.add(type);
			}
		};
		LatLng from = new LatLng(40.7580, -73.9855), to = station.getPosition();
		// Two requests in a row: only the newer driving reply may reach the listener, and the
		// older walking reply must be dropped.
		rs.requestDirections(l, from, to, "", "", "walking");
		rs.requestDirections(l, from, to, "", "", "driving");
		AppHost.waitFor(() -> !got.isEmpty());
		// A bicycling request is cancelled at once through cancelRequests, and it must deliver
		// nothing during the pause, not even an error.
		rs.requestDirections(l, from, to, "", "", "bicycling");
		rs.cancelRequests(activity);
		pause();
		// Exactly one entry means the walking and cancelled replies both stayed silent.
		assertEquals(Arrays.asList("driving"), got);
		// Opens the route view before hand-built route lists are fed to onRoutesFound.
		showRoutes(R.id.drivingBt);
		String a = "_p~iF~ps|U", b = "_ulLnnqC", c = "_mqNvxq`@";
		// Each row gives the durations of routes a, b and c, then the expected blue line. In row
		// one, b and c tie at 600, so the earlier b wins. In row two, the legless a is first and
		// stays chosen despite c at 300. In row three, the legless b is skipped and c at 300 beats
		// a at 600.
		String[][] cases = { { "900", "600", "600", b }, { null, "600", "300", a }, { "600", null, "300", c } };
		for (String[] k : cases) {
			ArrayList<PlaceSummary> routes = new ArrayList<PlaceSummary>();
			String[] lines = { a, b, c };
			for (int i = 0; i < 3; i++) routes.add(route(lines[i], k[i] == null ? null : Integer.valueOf(k[i])));
			// Called directly on the activity, bypassing the server. Each case must redraw exactly
			// three lines.
			activity.onRoutesFound(routes);
			List<Polyline> drawn = map.getPolylines();
			assertEquals(3, drawn.size());
			assertEquals(GREY, drawn.get(0).getColor());
			assertEquals(BLUE, drawn.get(2).getColor());
			// The blue line must carry the decoded points of the expected route's segment.
			assertEquals(rs.decodePolyline(k[3]), drawn.get(2).getPoints());
		}
	}
}
