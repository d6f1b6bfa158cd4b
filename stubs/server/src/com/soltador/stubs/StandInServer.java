// Stand-in for the remote web services the app calls (Google places, directions, geocode, static map, street view; IP lookup; gas-price API; promo app list): one JDK HTTP server answering from the data files beside it.
package com.soltador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.soltador.stubs.Json.obj;

/** Paths are matched by their ending, whatever the host. */
public class StandInServer implements HttpHandler {
	/**
	 * Serves every request on the loopback interface from one handler that picks an answer by the
	 * ending of the path, with the query parameters URL-decoded into a map. start must be called
	 * first: it loads places.json and promo.json from the given folder and binds the server, and
	 * port 0 picks a free port. Each route returns either PNG bytes or a JSON map. A map holding a
	 * "_code" entry is sent with that number as the HTTP status instead of 200. failGasWith and
	 * setLookupPoint change later answers and may be called from another thread.
	 */
	static final String GAS_KEY = "wvpo2ca2f1";
	static final List<String> GAS_TYPES = Arrays.asList("gas_station", "convenience_store", "establishment");
	static final int[] PHOTO_W = { 1600, 1200, 1600 }, PHOTO_H = { 1200, 1600, 900 };
	static final String[] COMPASS = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
	private HttpServer server;
	private Map<String, Object> data, promo;
	private List<Map<String, Object>> places;
	private List<String> fuels;
	private volatile int gasFailure;
	private volatile double lookupLat, lookupLng;

	@SuppressWarnings("unchecked")
	public static StandInServer start(int port, File dataDir) {
		try {
			StandInServer s = new StandInServer();
			s.data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dataDir, "places.json").toPath()), StandardCharsets.UTF_8));
			s.promo = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dataDir, "promo.json").toPath()), StandardCharsets.UTF_8));
			s.places = (List<Map<String, Object>>) s.data.get("places");
			s.fuels = (List<String>) s.data.get("fuels");
			List<?> at = (List<?>) s.data.get("lookup");
			s.setLookupPoint(num(at.get(0)), num(at.get(1)));
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.server.createContext("/", s);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes the gas API answer with this HTTP status (e.g. 503); 0 answers normally. */
	public void failGasWith(int status) {
		gasFailure = status;
	}

	/** The point the IP lookup answers with. */
	public void setLookupPoint(double lat, double lng) {
		lookupLat = lat;
		lookupLng = lng;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int e = p.indexOf('=');
				if (e > 0) q.put(URLDecoder.decode(p.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
			}
		}
		Object body;
		try {
			if (path.endsWith("/place/nearbysearch/json")) body = nearby(q);
			else if (path.endsWith("/place/details/json")) body = details(q);
			else if (path.endsWith("/place/photo")) body = photo(q);
			else if (path.endsWith("/directions/json")) body = directions(q);
			else if (path.endsWith("/geocode/json")) body = geocode(q);
			else if (path.endsWith("/staticmap")) {
				String[] size = q.get("size").split("x");
				int scale = q.containsKey("scale") ? Integer.parseInt(q.get("scale")) : 1;
				body = Png.image(Integer.parseInt(size[0]) * scale, Integer.parseInt(size[1]) * scale, 0xe8e0d0, Png.color(String.valueOf(q.get("markers"))), true);
			} else if (path.endsWith("/cbk")) {
				int w = Integer.parseInt(q.get("w"));
				body = Png.image(w, q.containsKey("h") ? Integer.parseInt(q.get("h")) : w * 3 / 4, Png.color(q.get("ll")), 0x80a060, false);
			} else if (path.endsWith("/getlatlang.php")) {
				body = obj("latitude", String.format(Locale.US, "%.4f", lookupLat), "longitude", String.format(Locale.US, "%.4f", lookupLng));
			} else if (path.endsWith("/stations") || path.endsWith("/station")) body = gas(path, q);
			else if (path.endsWith(".json")) {
				body = obj("base_url", url() + path.substring(0, path.lastIndexOf('/') + 1), "apps", promo.get("apps"));
			} else if (path.endsWith(".png")) {
				boolean icon = path.substring(path.lastIndexOf('/')).startsWith("/icon");
				body = Png.image(icon ? 96 : 480, icon ? 96 : 270, Png.color(path), Png.color(path + "b"), icon);
			} else body = reply(404, "status", "NOT_FOUND");
		} catch (RuntimeException e) {
			// Google's web services report INVALID_REQUEST in the body with HTTP 200. Here any
			// runtime failure in a route, such as a missing parameter, answers with HTTP 400 and
			// the exception text.
			body = reply(400, "status", "INVALID_REQUEST", "message", String.valueOf(e));
		}
		int code = 200;
		byte[] out;
		if (body instanceof byte[]) {
			out = (byte[]) body;
			ex.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			Object c = ((Map<?, ?>) body).remove("_code");
			if (c != null) code = (Integer) c;
			out = Json.write(body).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** A JSON body answered with the given HTTP status. */
	private static Map<String, Object> reply(int code, Object... kv) {
		Map<String, Object> m = obj(kv);
		m.put("_code", code);
		return m;
	}

	private Object nearby(Map<String, String> q) {
		final double[] at = point(q.get("location"));
		final boolean byDistance = "distance".equals(q.get("rankby"));
		double radius = byDistance ? 50000 : Double.parseDouble(q.get("radius"));
		String keyword = q.containsKey("keyword") ? q.get("keyword").toLowerCase(Locale.US) : "";
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : places) {
			String text = (p.get("n") + " " + types(p)).toLowerCase(Locale.US).replace('_', ' ');
			boolean match = true;
			for (String w : keyword.split("\\s+")) match &= text.contains(w);
			if (match && dist(at, pos(p)) <= radius) found.add(p);
		}
		// rankby=distance: nearest first (within 50 km, as Google); prominence: best rated first
		Collections.sort(found, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return byDistance ? Double.compare(dist(at, pos(a)), dist(at, pos(b))) : Double.compare(num(b.get("r")), num(a.get("r")));
			}
		});
		// Unlike Google, whose next_page_token is opaque and whose nearby search stops at 60
		// results, the token here is "pt" plus the offset of the next page, so "pt20" resumes at
		// the 21st match, and there is no cap on the number of pages.
		int from = q.containsKey("pagetoken") ? Integer.parseInt(q.get("pagetoken").substring(2)) : 0;
		List<Object> results = new ArrayList<Object>();
		for (Map<String, Object> p : found.subList(Math.min(from, found.size()), Math.min(from + 20, found.size()))) results.add(summary(p));
		Map<String, Object> r = obj("html_attributions", new ArrayList<Object>(), "results", results, "status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		if (from + 20 < found.size()) r.put("next_page_token", "pt" + (from + 20));
		return r;
	}

	private Map<String, Object> summary(Map<String, Object> p) {
		double[] at = pos(p);
		String a = (String) p.get("a");
		return obj("id", p.get("i"), "place_id", p.get("i"), "reference", "ref-" + p.get("i"), "name", p.get("n"), "vicinity",
				a.substring(0, a.lastIndexOf(',')), "types", types(p), "rating", p.get("r"), "geometry", obj("location", loc(at)));
	}

	private Object details(Map<String, String> q) {
		Map<String, Object> p = find(q.get("reference").substring(4));
		if (p == null) return obj("html_attributions", new ArrayList<Object>(), "status", "NOT_FOUND");
		int n = places.indexOf(p);
		String id = (String) p.get("i"), phone = (String) p.get("ph");
		Map<String, Object> r = summary(p);
		r.put("formatted_address", p.get("a") + ", " + country(p)[1]);
		r.put("international_phone_number", phone);
		r.put("formatted_phone_number", phone.startsWith("+1 ") ? "(" + phone.substring(3, 6) + ") " + phone.substring(7) : "0" + phone.substring(phone.indexOf(' ') + 1));
		r.put("price_level", 1 + n % 3);
		r.put("url", "https://maps.google.com/?cid=" + Math.abs(id.hashCode()));
		r.put("website", "https://" + ((String) p.get("n")).toLowerCase(Locale.US).replace(" ", "") + ".example/");
		List<Object> photos = new ArrayList<Object>(), reviews = new ArrayList<Object>(), periods = new ArrayList<Object>();
		for (int k = 0; k < PHOTO_W.length; k++) photos.add(obj("photo_reference", "ph-" + id + "-" + k, "width", PHOTO_W[k], "height", PHOTO_H[k]));
		List<?> pool = (List<?>) data.get("reviews");
		for (int k = 0; k < 3; k++) {
			List<?> e = (List<?>) pool.get((n + k) % pool.size());
			reviews.add(obj("author_name", e.get(0), "author_url", "https://plus.google.com/" + (104000000 + 7919 * (n * 3 + k)), "text", e.get(1),
					"time", System.currentTimeMillis() / 1000 - (k * 9 + n % 5 + 1) * 86400L,
					"aspects", Arrays.asList(obj("rating", 1 + (n + k) % 3, "type", "overall"), obj("rating", 1 + (n + 2 * k + 1) % 3, "type", "quality"))));
		}
		// Monday to Friday one period, Saturday two, Sunday closed
		String open = n % 2 == 0 ? "0600" : "0700";
		for (int d = 1; d <= 5; d++) periods.add(period(d, open, "2200"));
		periods.add(period(6, "0800", "1200"));
		periods.add(period(6, "1300", "2000"));
		r.put("photos", photos);
		r.put("reviews", reviews);
		r.put("opening_hours", obj("periods", periods));
		return obj("html_attributions", new ArrayList<Object>(), "result", r, "status", "OK");
	}

	private static Map<String, Object> period(int day, String open, String close) {
		return obj("open", obj("day", day, "time", open), "close", obj("day", day, "time", close));
	}

	private byte[] photo(Map<String, String> q) throws IOException {
		String ref = q.get("photoreference");
		if (find(ref.substring(3, ref.lastIndexOf('-'))) == null) throw new IllegalArgumentException("unknown photo");
		int k = ref.charAt(ref.length() - 1) - '0', w = PHOTO_W[k], h = PHOTO_H[k];
		// Google accepts maxheight in place of maxwidth, but here only maxwidth is read, so a
		// request with maxheight alone fails with 400. The image shrinks to fit the width but
		// never grows: maxwidth 400 on a 1600 x 1200 photo gives 400 x 300.
		double f = Math.min(1, Integer.parseInt(q.get("maxwidth")) / (double) w);
		return Png.image(Math.max(1, (int) (w * f)), Math.max(1, (int) (h * f)), Png.color(ref), Png.color(ref + "b"), false);
	}

	private Object geocode(Map<String, String> q) {
		double[] at = point(q.get("latlng"));
		// Google's reverse geocoding returns results ranging from street address to country. This
		// answers with one country-level result, taken from the nearest listed place however far
		// away it is.
		String[] c = country(nearest(at));
		return obj("results", Arrays.asList(obj("address_components", Arrays.asList(obj("long_name", c[1], "short_name", c[0], "types", Arrays.asList("country", "political"))),
				"formatted_address", c[1], "geometry", obj("location", loc(at)), "types", Arrays.asList("country", "political"))), "status", "OK");
	}

	private Object directions(Map<String, String> q) {
		double[] o = point(q.get("origin")), d = point(q.get("destination"));
		String mode = q.containsKey("mode") ? q.get("mode") : "driving";
		double kmh = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 20 : 30;
		// first along the parallel, first along the meridian, or a bent diagonal
		double[][][] shapes = { { o, { o[0], d[1] }, d }, { o, { d[0], o[1] }, d },
				{ o, { (o[0] + d[0]) / 2 + (d[1] - o[1]) * 0.2, (o[1] + d[1]) / 2 - (d[0] - o[0]) * 0.2 }, d } };
		List<Object> routes = new ArrayList<Object>();
		// Unlike Google, routes ignore roads: each is two straight legs through a fixed bend
		// point, timed at a flat speed per mode. alternatives=true gives three such shapes, each
		// later one 15 percent slower.
		for (int r = 0; r < ("true".equals(q.get("alternatives")) ? shapes.length : 1); r++) routes.add(route(shapes[r], kmh * (1 - 0.15 * r), mode));
		return obj("routes", routes, "status", "OK");
	}

	private Map<String, Object> route(double[][] pts, double kmh, String mode) {
		List<Object> steps = new ArrayList<Object>();
		List<double[]> line = new ArrayList<double[]>();
		line.add(pts[0]);
		double metres = 0, secs = 0, lastBearing = 0;
		String summary = "";
		for (int s = 0; s + 1 < pts.length; s++) {
			double[] a = pts[s], b = pts[s + 1];
			double m = dist(a, b), t = m / (kmh / 3.6), br = bearing(a, b), turn = (br - lastBearing + 540) % 360 - 180;
			String html = s == 0 ? "Head <b>" + compass(br) + "</b>" : Math.abs(turn) < 20 ? "Continue <b>straight</b>" : "Turn <b>" + (turn > 0 ? "right" : "left") + "</b>";
			if (s + 2 == pts.length) html += "<div style=\"font-size:0.9em\">Destination will be on the " + (turn > 0 ? "right" : "left") + "</div>";
			List<double[]> seg = new ArrayList<double[]>();
			for (int k = 0; k <= 4; k++) seg.add(new double[] { a[0] + (b[0] - a[0]) * k / 4, a[1] + (b[1] - a[1]) * k / 4 });
			line.addAll(seg.subList(1, seg.size()));
			steps.add(obj("html_instructions", html, "distance", distance(m), "duration", duration(t), "start_location", loc(a), "end_location", loc(b),
					"polyline", obj("points", encode(seg)), "travel_mode", mode.toUpperCase(Locale.US)));
			summary += s == 0 ? compass(br).substring(0, 1).toUpperCase(Locale.US) + compass(br).substring(1) : " then " + compass(br);
			lastBearing = br;
			metres += m;
			secs += t;
		}
		double[] end = pts[pts.length - 1];
		Map<String, Object> leg = obj("distance", distance(metres), "duration", duration(secs), "start_address", address(pts[0]), "end_address", address(end),
				"start_location", loc(pts[0]), "end_location", loc(end), "steps", steps);
		return obj("summary", summary, "legs", Arrays.asList(leg), "overview_polyline", obj("points", encode(line)));
	}

	private Object gas(String path, Map<String, String> q) {
		if (gasFailure != 0) return reply(gasFailure, "status", "UNAVAILABLE", "message", "service unavailable");
		if (!GAS_KEY.equals(q.get("key"))) return reply(403, "status", "REQUEST_DENIED", "message", "invalid key");
		final double[] at = q.containsKey("lat") ? new double[] { Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")) } : null;
		if (path.endsWith("/station")) {
			Map<String, Object> p = find(q.get("id"));
			if (p == null || p.get("p") == null) return reply(404, "status", "NOT_FOUND");
			Map<String, Object> st = station(p, at);
			st.put("phone", p.get("ph"));
			return obj("status", "OK", "station", st);
		}
		double radius = Double.parseDouble(q.get("radius"));
		final int fuel = q.containsKey("fuel") ? indexOfFuel(q.get("fuel")) : 0;
		final boolean byPrice = "price".equals(q.get("sort"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : places) if (p.get("p") != null && dist(at, pos(p)) <= radius) found.add(p);
		// by the asked fuel's price (stations lacking it last) or nearest first
		Collections.sort(found, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = byPrice ? Double.compare(price(a, fuel), price(b, fuel)) : 0;
				return c != 0 ? c : Double.compare(dist(at, pos(a)), dist(at, pos(b)));
			}
		});
		int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1, from = (page - 1) * 10;
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> p : found.subList(Math.min(from, found.size()), Math.min(from + 10, found.size()))) out.add(station(p, at));
		return obj("status", "OK", "page", page, "has_more", from + 10 < found.size(), "stations", out);
	}

	private int indexOfFuel(String name) {
		for (int k = 0; k < fuels.size(); k++) if (fuels.get(k).equalsIgnoreCase(name)) return k;
		throw new IllegalArgumentException("unknown fuel " + name);
	}

	private static double price(Map<String, Object> p, int fuel) {
		List<?> e = (List<?>) ((List<?>) p.get("p")).get(fuel);
		return e == null ? Double.MAX_VALUE : num(e.get(0));
	}

	private Map<String, Object> station(Map<String, Object> p, double[] at) {
		List<Object> prices = new ArrayList<Object>();
		List<?> all = (List<?>) p.get("p");
		for (int k = 0; k < all.size(); k++) {
			List<?> e = (List<?>) all.get(k);
			// the second number is the price's age in minutes
			if (e != null) prices.add(obj("fuel", fuels.get(k), "price", String.format(Locale.US, "%.2f", num(e.get(0))), "updated", System.currentTimeMillis() / 1000 - (long) num(e.get(1)) * 60));
		}
		double[] ll = pos(p);
		return obj("id", p.get("i"), "name", p.get("n"), "address", p.get("a"), "lat", ll[0], "lng", ll[1], "distance", at == null ? 0.0 : Math.round(dist(at, ll)) / 1000.0, "prices", prices);
	}

	private Map<String, Object> find(String id) {
		for (Map<String, Object> p : places) if (p.get("i").equals(id)) return p;
		return null;
	}

	private Map<String, Object> nearest(double[] at) {
		Map<String, Object> best = null;
		for (Map<String, Object> p : places) if (best == null || dist(at, pos(p)) < dist(at, pos(best))) best = p;
		return best;
	}

	/** Country code (from the id's prefix) and name. */
	private String[] country(Map<String, Object> p) {
		String cc = ((String) p.get("i")).substring(0, 2).toUpperCase(Locale.US);
		return new String[] { cc, (String) ((Map<?, ?>) data.get("countries")).get(cc) };
	}

	/** The address of a place within 100 m, or the coordinates. */
	private String address(double[] at) {
		Map<String, Object> p = nearest(at);
		return dist(at, pos(p)) < 100 ? (String) p.get("a") : String.format(Locale.US, "%.5f,%.5f", at[0], at[1]);
	}

	private static List<?> types(Map<String, Object> p) {
		return p.containsKey("t") ? (List<?>) p.get("t") : GAS_TYPES;
	}

	private static double num(Object o) {
		return ((Number) o).doubleValue();
	}

	private static double[] pos(Map<String, Object> p) {
		List<?> ll = (List<?>) p.get("ll");
		return new double[] { num(ll.get(0)), num(ll.get(1)) };
	}

	private static double[] point(String latLng) {
		String[] s = latLng.split(",");
		return new double[] { Double.parseDouble(s[0].trim()), Double.parseDouble(s[1].trim()) };
	}

	private static Map<String, Object> loc(double[] at) {
		return obj("lat", Math.round(at[0] * 1e6) / 1e6, "lng", Math.round(at[1] * 1e6) / 1e6);
	}

	/** Great-circle distance in metres. */
	static double dist(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Degrees clockwise from north, 0-360. */
	private static double bearing(double[] a, double[] b) {
		return (Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0])) + 360) % 360;
	}

	private static String compass(double bearing) {
		return COMPASS[(int) Math.round(bearing / 45) % 8];
	}

	private static Map<String, Object> distance(double m) {
		return obj("text", m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000), "value", (int) Math.round(m));
	}

	private static Map<String, Object> duration(double s) {
		long mins = Math.max(1, Math.round(s / 60)), h = mins / 60;
		String text = h == 0 ? mins + (mins == 1 ? " min" : " mins") : h + (h == 1 ? " hour " : " hours ") + mins % 60 + " mins";
		return obj("text", text, "value", (int) Math.round(s));
	}

	/** Google's encoded polyline format (1e-5 degrees, zigzag deltas, 5-bit groups). */
	static String encode(List<double[]> pts) {
		StringBuilder b = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : pts) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long v : new long[] { lat - lastLat, lng - lastLng }) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5) b.append((char) ((0x20 | (v & 0x1f)) + 63));
				b.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return b.toString();
	}
}
