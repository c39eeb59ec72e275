// Stand-in servers for the outside services the app names, which can't be had here: Twitter's OAuth 1.0a
// and statuses/update.json (api.twitter.com, twitter.com), Google's maps/geo reverse geocoder
// (maps.google.com), both on port 80 by Host header, and Facebook Graph /me, /me/feed and /<post id>
// (graph.facebook.com, HTTPS on 443). Signatures are not checked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Outside {
	static final String SCREEN_NAME = "tempo_reader", USER_ID = "4242";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final AtomicLong IDS = new AtomicLong(100000);
	/** Request token → [secret, callback, verifier or null]. */
	private static final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
	/** Access token → secret. */
	private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	/** Graph post id → the posted form. */
	private static final Map<String, Map<String, String>> graphPosts = new ConcurrentHashMap<>();

	private Outside() {
	}

	static String random(String prefix) {
		StringBuilder b = new StringBuilder(prefix);
		for (int k = 0; k < 20; k++)
			b.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(RANDOM.nextInt(62)));
		return b.toString();
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k + 1 < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	/** Query string plus (for POST) form body. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = StandInServer.form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
		if ("POST".equals(ex.getRequestMethod()))
			StandInServer.form(StandInServer.body(ex), m);
		return m;
	}

	/** The oauth_* parameters of the Authorization: OAuth header, then of the query and form. */
	static Map<String, String> oauth(HttpExchange ex, Map<String, String> params) {
		Map<String, String> m = new LinkedHashMap<>();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h != null && h.regionMatches(true, 0, "OAuth ", 0, 6))
			for (String part : h.substring(6).split(",")) {
				int eq = part.indexOf('=');
				if (eq < 0)
					continue;
				String v = part.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1);
				m.put(StandInServer.decode(part.substring(0, eq).trim()), StandInServer.decode(v));
			}
		for (Map.Entry<String, String> e : params.entrySet())
			if (e.getKey().startsWith("oauth_"))
				m.putIfAbsent(e.getKey(), e.getValue());
		return m;
	}

	static String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null)
			return "";
		h = h.trim().toLowerCase(Locale.ROOT);
		int colon = h.lastIndexOf(':');
		return colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
	}

	// ---- port 80: Twitter and the geocoder ----

	static void http(HttpExchange ex) throws IOException {
		String host = host(ex), path = ex.getRequestURI().getPath();
		StandInServer.awaitHold(path);
		Map<String, String> p = params(ex);
		if (host.equals("api.twitter.com")) {
			switch (path) {
			case "/oauth/request_token": requestToken(ex, p); return;
			case "/oauth/authorize": authorize(ex, p); return;
			case "/oauth/access_token": accessToken(ex, p); return;
			default:
			}
		} else if (host.equals("twitter.com") && path.equals("/statuses/update.json")) {
			update(ex, p);
			return;
		} else if (host.equals("maps.google.com") && path.equals("/maps/geo")) {
			geocode(ex, p);
			return;
		}
		StandInServer.send(ex, 404, "text/plain", "stand-in: nothing at http://" + host + path);
	}

	private static void requestToken(HttpExchange ex, Map<String, String> p) throws IOException {
		Map<String, String> o = oauth(ex, p);
		String callback = o.getOrDefault("oauth_callback", "oob");
		String token = random("rt-"), secret = random("rs-");
		requestTokens.put(token, new String[] {secret, callback, null});
		StandInServer.send(ex, 200, "application/x-www-form-urlencoded",
				"oauth_token=" + enc(token) + "&oauth_token_secret=" + enc(secret) + "&oauth_callback_confirmed=true");
	}

	private static void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
		String token = p.getOrDefault("oauth_token", "");
		String[] rt = requestTokens.get(token);
		if (rt == null) {
			StandInServer.send(ex, 401, "text/html; charset=utf-8", "<html><body>Unknown or expired request token.</body></html>");
			return;
		}
		// No sign-in or approval page is shown: any request token issued here is granted at once.
		// The verifier is made on the first visit and reused on later ones, whereas Twitter asks
		// the user to sign in and allow the application.
		if (rt[2] == null)
			rt[2] = random("v-");
		String query = "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(rt[2]);
		if (rt[1].equals("oob")) {
			StandInServer.send(ex, 200, "text/html; charset=utf-8", "<html><body>PIN: <code>" + rt[2] + "</code></body></html>");
			return;
		}
		ex.getResponseHeaders().set("Location", rt[1] + (rt[1].contains("?") ? "&" : "?") + query);
		StandInServer.send(ex, 302, "text/html; charset=utf-8", "<html><body>Redirecting to the application.</body></html>");
	}

	private static void accessToken(HttpExchange ex, Map<String, String> p) throws IOException {
		Map<String, String> o = oauth(ex, p);
		String token = o.getOrDefault("oauth_token", "");
		String[] rt = requestTokens.get(token);
		if (rt == null || rt[2] == null || !rt[2].equals(o.get("oauth_verifier"))) {
			StandInServer.send(ex, 401, "text/plain", "Invalid request token or verifier.");
			return;
		}
		requestTokens.remove(token);
		String at = USER_ID + "-" + random(""), secret = random("as-");
		accessTokens.put(at, secret);
		StandInServer.send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + enc(at) + "&oauth_token_secret=" + enc(secret)
				+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
	}

	private static void update(HttpExchange ex, Map<String, String> p) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			StandInServer.sendJson(ex, 405, obj("error", "POST required."));
			return;
		}
		// A request passes if it carries an access token issued here, whatever its nonce or
		// timestamp; Twitter also rejects stale timestamps and reused nonces.
		if (!accessTokens.containsKey(oauth(ex, p).getOrDefault("oauth_token", ""))) {
			StandInServer.sendJson(ex, 401, obj("error", "Could not authenticate you."));
			return;
		}
		String status = p.getOrDefault("status", "").trim();
		if (status.isEmpty()) {
			StandInServer.sendJson(ex, 403, obj("error", "Missing status."));
			return;
		}
		if (status.codePointCount(0, status.length()) > 140) {
			StandInServer.sendJson(ex, 403, obj("error", "Status is over 140 characters."));
			return;
		}
		List<String> statuses = StandInServer.statusList();
		synchronized (statuses) {
			if (statuses.contains(status)) {
				StandInServer.sendJson(ex, 403, obj("error", "Status is a duplicate."));
				return;
			}
			statuses.add(status);
		}
		long id = IDS.incrementAndGet();
		StandInServer.sendJson(ex, 200, obj("id", id, "id_str", Long.toString(id), "text", status, "user", obj("id", Long.valueOf(USER_ID), "screen_name", SCREEN_NAME)));
	}

	private static final Object[][] CITIES = {{"Jakarta", -6.2088, 106.8456}, {"Bogor", -6.5950, 106.8166}, {"Bandung", -6.9175, 107.6191},
			{"Yogyakarta", -7.7956, 110.3695}, {"Surabaya", -7.2575, 112.7521}, {"Denpasar", -8.6705, 115.2126}, {"Medan", 3.5952, 98.6722},
			{"Makassar", -5.1477, 119.4327}};

	private static void geocode(HttpExchange ex, Map<String, String> p) throws IOException {
		String q = p.getOrDefault("q", "").trim();
		Map<String, Object> status = obj("code", 200, "request", "geocode");
		Map<String, Object> reply = obj("name", q, "Status", status);
		String[] parts = q.split(",");
		double lat = Double.NaN, lng = Double.NaN;
		if (parts.length == 2)
			try {
				lat = Double.parseDouble(parts[0].trim());
				lng = Double.parseDouble(parts[1].trim());
			} catch (NumberFormatException e) {
				lat = Double.NaN;
			}
		if (q.isEmpty() || !(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
			status.put("code", q.isEmpty() ? 601 : 602);
			StandInServer.sendJson(ex, 200, reply);
			return;
		}
		String city = null;
		double best = 60; // km
		for (Object[] c : CITIES) {
			double km = NewsService.km(lat, lng, (Double) c[1], (Double) c[2]);
			if (km < best) {
				best = km;
				city = (String) c[0];
			}
		}
		// The address is made up from the coordinates, plus the nearest city in CITIES when it
		// lies under 60 km away, rather than the real street address Google's geocoder gives. For
		// example, the query "-6.2,106.85" is about 1 km from Jakarta and gives "Jl. -6.2000,
		// 106.8500, Jakarta, Indonesia".
		String address = String.format(Locale.US, "Jl. %.4f, %.4f", lat, lng) + (city != null ? ", " + city + ", Indonesia" : "");
		List<Object> marks = new ArrayList<>();
		marks.add(obj("id", "p1", "address", address, "Point", obj("coordinates", List.of(lng, lat, 0L))));
		reply.put("Placemark", marks);
		StandInServer.sendJson(ex, 200, reply);
	}

	// ---- port 443: Facebook Graph ----

	static void graph(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		Map<String, String> p = params(ex);
		String token = p.getOrDefault("access_token", "").trim();
		if (token.isEmpty()) {
			StandInServer.sendJson(ex, 400, obj("error", obj("message", "An active access token must be used.", "type", "OAuthException", "code", 2500)));
			return;
		}
		// Any non-empty access_token gets the same fixed user here, while Graph rejects a token it
		// did not issue.
		if (path.equals("/me") && !method.equals("POST")) {
			StandInServer.sendJson(ex, 200, obj("id", "100001", "name", "Budi Santoso", "email", "budi@example.com"));
		} else if (path.equals("/me/feed") && method.equals("POST")) {
			Map<String, String> form = new LinkedHashMap<>(p);
			String id = "100001_" + IDS.incrementAndGet();
			graphPosts.put(id, form);
			StandInServer.feedList().add(form);
			StandInServer.sendJson(ex, 200, obj("id", id));
		} else if (graphPosts.containsKey(path.substring(1)) && !method.equals("POST")) {
			String id = path.substring(1);
			StandInServer.sendJson(ex, 200, obj("id", id, "message", graphPosts.get(id).getOrDefault("message", "")));
		} else {
			StandInServer.sendJson(ex, 404, obj("error", obj("message", "Unknown path " + path, "type", "GraphMethodException", "code", 100)));
		}
	}
}
