// Stand-in server for the app's own news service, which can't be had: it answers every path of the
// service from the data file (stubs/news.json) and from what was posted (comments, citizen news and
// their photos), with the service's reply envelope {code, status, total, results} / {code, status, result}.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class NewsService {
	static final String BASE = "http://localhost:8089";
	static final String CITIZEN_CATEGORY = "20";
	static final String[] LIST_FIELDS = {"newsId", "categoryId", "title", "shortContent", "created", "thumbnailUrl", "author", "topicId", "topicTitle"};
	static final String[] PHOTO_FIELDS = {"newsId", "categoryId", "title", "created", "author", "topicId", "topicTitle", "thumbnailUrl"};
	static final String[] AD_FIELDS = {"thumbnailUrl", "duration", "validFrom", "validTo", "detailType", "detailUrl"};

	private final List<Map<String, Object>> news, comments, ads, galleries, citizen;
	private final Map<String, Object> version;
	final Path imageDir;
	/** Photos posted with citizen news, by file name. */
	final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	private long seq;

	@SuppressWarnings("unchecked")
	NewsService(Path dataFile) throws java.io.IOException {
		Map<String, Object> data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
		news = list(data.get("news"));
		comments = list(data.get("comments"));
		ads = list(data.get("ads"));
		galleries = list(data.get("galleries"));
		citizen = list(data.get("citizenNews"));
		version = data.get("version") instanceof Map ? (Map<String, Object>) data.get("version") : new LinkedHashMap<>();
		Path dir = dataFile.toAbsolutePath().getParent();
		imageDir = dir == null ? Path.of("images") : dir.resolve("images");
		for (Map<String, Object> c : comments)
			c.put("_seq", seq++);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		List<Map<String, Object>> l = new ArrayList<>();
		if (o instanceof List)
			for (Object e : (List<Object>) o)
				if (e instanceof Map)
					l.add((Map<String, Object>) e);
		return l;
	}

	// ---- value helpers: requests send numbers or numeric strings for the same key ----

	static String s(Object o) {
		if (o == null)
			return "";
		if (o instanceof Double && (Double) o == Math.rint((Double) o) && Math.abs((Double) o) < 1e15)
			return Long.toString(((Double) o).longValue());
		return o.toString().trim();
	}

	static long n(Object o, long def) {
		String t = s(o);
		try {
			return Long.parseLong(t);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(t);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	static Double d(Object o) {
		try {
			double v = Double.parseDouble(s(o));
			return Double.isFinite(v) ? v : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Map<String, Object> reply(int code, String status) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		m.put("status", status);
		return m;
	}

	static Map<String, Object> listReply(List<Map<String, Object>> results, int total) {
		if (results.isEmpty()) {
			Map<String, Object> m = reply(300, "No Result Found.");
			m.put("total", 0);
			m.put("results", results);
			return m;
		}
		Map<String, Object> m = reply(200, "Success.");
		m.put("total", total);
		m.put("results", results);
		return m;
	}

	static Map<String, Object> oneReply(Map<String, Object> result) {
		if (result == null)
			return reply(300, "No Result Found.");
		Map<String, Object> m = reply(200, "Success.");
		m.put("result", result);
		return m;
	}

	static Map<String, Object> pick(Map<String, Object> item, String... fields) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String f : fields)
			m.put(f, item.containsKey(f) ? item.get(f) : "");
		return m;
	}

	/** Newest first; items posted in the same second: the later (higher newsId) first. */
	static final Comparator<Map<String, Object>> NEWEST_FIRST = (a, b) -> {
		int c = Long.compare(n(b.get("created"), 0), n(a.get("created"), 0));
		return c != 0 ? c : Long.compare(n(b.get("newsId"), 0), n(a.get("newsId"), 0));
	};

	/** Sorted newest first, strictly older than createdBefore (when > 0), then limit1 skipped, limit2 taken. */
	static List<Map<String, Object>> page(List<Map<String, Object>> items, long createdBefore, long skip, long take) {
		List<Map<String, Object>> out = new ArrayList<>();
		long k = 0;
		for (Map<String, Object> it : items) {
			if (createdBefore > 0 && n(it.get("created"), 0) >= createdBefore)
				continue;
			if (k++ < skip)
				continue;
			if (out.size() >= take)
				break;
			out.add(it);
		}
		return out;
	}

	static long take(Object o) {
		long v = n(o, 10);
		return v > 0 ? v : 10;
	}

	/** The item with this newsId; a categoryId other than ""/"0" must match too. */
	static Map<String, Object> find(List<Map<String, Object>> items, Map<String, Object> req) {
		String id = s(req.get("newsId")), cat = s(req.get("categoryId"));
		for (Map<String, Object> it : items)
			if (s(it.get("newsId")).equals(id) && (cat.isEmpty() || cat.equals("0") || cat.equals(s(it.get("categoryId")))))
				return it;
		return null;
	}

	// ---- the service ----

	synchronized Map<String, Object> handle(String path, Map<String, Object> req, String versionOverride) {
		switch (path) {
		case "/news/": return newsList(req);
		case "/ads/": return adList(req);
		case "/newsDetail/": return oneReply(detail(find(news, req)));
		case "/citizenNewsDetail/": return oneReply(detail(find(citizen, req)));
		case "/relatedNews/": return related(req);
		case "/comments/": return commentList(req);
		case "/postComment/": return postComment(req);
		case "/followedNews/": return followed(req);
		case "/citizenNews/": return citizenList(req);
		case "/postCitizenNews/": return postCitizen(req);
		case "/newsPhotos/": return photoList(req);
		case "/newsPhotoDetail/": return photoDetail(req);
		case "/version/": {
			Map<String, Object> v = new LinkedHashMap<>(version());
			if (versionOverride != null)
				v.put("version", versionOverride);
			return oneReply(v);
		}
		default: return null;
		}
	}

	private Map<String, Object> version() {
		Map<String, Object> v = new LinkedHashMap<>();
		for (String f : new String[] {"version", "alert", "alertCreated", "repeat", "downloadUrl"})
			v.put(f, s(version.get(f)));
		return v;
	}

	private Map<String, Object> newsList(Map<String, Object> req) {
		String channel = s(req.get("channel"));
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> it : news)
			if (s(it.get("channel")).equals(channel))
				items.add(it);
		items.sort(NEWEST_FIRST);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> it : page(items, n(req.get("createdBefore"), 0), n(req.get("limit1"), 0), take(req.get("limit2"))))
			out.add(pick(it, LIST_FIELDS));
		return listReply(out, items.size());
	}

	private Map<String, Object> adList(Map<String, Object> req) {
		String channel = s(req.get("channel")), position = s(req.get("position"));
		long now = System.currentTimeMillis() / 1000;
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> ad : ads)
			if (s(ad.get("channel")).equals(channel) && s(ad.get("position")).equals(position)
					&& n(ad.get("validFrom"), Long.MAX_VALUE) <= now && now <= n(ad.get("validTo"), 0))
				out.add(pick(ad, AD_FIELDS));
		return listReply(out, out.size());
	}

	private List<Map<String, Object>> commentsOf(String newsId) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> c : comments)
			if (s(c.get("newsId")).equals(newsId))
				l.add(c);
		l.sort(NEWEST_FIRST.thenComparing((a, b) -> Long.compare(n(b.get("_seq"), 0), n(a.get("_seq"), 0))));
		return l;
	}

	private Map<String, Object> detail(Map<String, Object> it) {
		if (it == null)
			return null;
		Map<String, Object> m = new LinkedHashMap<>(it);
		Object rel = m.remove("related");
		m.remove("channel");
		m.put("relatedTotal", rel instanceof List ? ((List<?>) rel).size() : 0);
		m.put("commentTotal", commentsOf(s(it.get("newsId"))).size());
		return m;
	}

	private Map<String, Object> related(Map<String, Object> req) {
		Map<String, Object> it = find(news, req);
		List<Map<String, Object>> items = new ArrayList<>();
		if (it != null && it.get("related") instanceof List)
			for (Object id : (List<?>) it.get("related"))
				for (Map<String, Object> o : news)
					if (s(o.get("newsId")).equals(s(id)))
						items.add(o);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> o : page(items, 0, n(req.get("limit1"), 0), take(req.get("limit2"))))
			out.add(pick(o, LIST_FIELDS));
		return listReply(out, items.size());
	}

	private Map<String, Object> commentList(Map<String, Object> req) {
		Map<String, Object> it = find(news, req);
		if (it == null)
			it = find(citizen, req);
		List<Map<String, Object>> all = it == null ? new ArrayList<>() : commentsOf(s(it.get("newsId")));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : page(all, n(req.get("createdBefore"), 0), n(req.get("limit1"), 0), take(req.get("limit2"))))
			out.add(pick(c, "created", "userName", "content"));
		return listReply(out, all.size());
	}

	private Map<String, Object> postComment(Map<String, Object> req) {
		String user = s(req.get("userName")), content = s(req.get("content"));
		if (user.isEmpty())
			return reply(300, "User name is missing.");
		if (content.isEmpty())
			return reply(300, "Comment is empty.");
		Map<String, Object> it = find(news, req);
		if (it == null)
			it = find(citizen, req);
		if (it == null)
			return reply(300, "News not found.");
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("newsId", s(it.get("newsId")));
		c.put("categoryId", s(it.get("categoryId")));
		c.put("created", System.currentTimeMillis() / 1000);
		c.put("userName", user);
		c.put("userEmail", s(req.get("userEmail")));
		c.put("userType", s(req.get("userType")));
		c.put("deviceType", s(req.get("deviceType")));
		c.put("content", content);
		c.put("_seq", seq++);
		comments.add(c);
		return reply(200, "Success.");
	}

	private Map<String, Object> followed(Map<String, Object> req) {
		Set<String> topics = new HashSet<>();
		Object t = req.get("topicIds");
		if (t instanceof List) {
			for (Object o : (List<?>) t)
				topics.add(s(o));
		} else {
			for (String p : s(t).replaceAll("[\\[\\]\"]", "").split(","))
				topics.add(p.trim());
		}
		topics.remove("");
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> it : news)
			if (topics.contains(s(it.get("topicId"))))
				items.add(it);
		items.sort(NEWEST_FIRST);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> it : page(items, 0, n(req.get("newsLimit1"), 0), take(req.get("newsLimit2"))))
			out.add(pick(it, LIST_FIELDS));
		return listReply(out, items.size());
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private Map<String, Object> citizenList(Map<String, Object> req) {
		List<Map<String, Object>> items = new ArrayList<>(citizen);
		items.sort(NEWEST_FIRST);
		Double lat = d(req.get("latitude")), lng = d(req.get("longitude"));
		if (n(req.get("order"), 1) == 2 && lat != null && lng != null)
			items.sort(Comparator.comparingDouble(it -> {
				Double a = d(it.get("latitude")), b = d(it.get("longitude"));
				return a == null || b == null ? Double.MAX_VALUE : km(lat, lng, a, b);
			}));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> it : page(items, 0, n(req.get("limit1"), 0), take(req.get("limit2")))) {
			Map<String, Object> m = pick(it, LIST_FIELDS);
			m.put("latitude", it.get("latitude"));
			m.put("longitude", it.get("longitude"));
			out.add(m);
		}
		return listReply(out, items.size());
	}

	private Map<String, Object> postCitizen(Map<String, Object> req) {
		String user = s(req.get("userName")), title = s(req.get("title")), content = s(req.get("content"));
		if (user.isEmpty())
			return reply(300, "User name is missing.");
		if (title.isEmpty())
			return reply(300, "Title is missing.");
		if (content.isEmpty())
			return reply(300, "Content is missing.");
		Double lat = d(req.get("latitude")), lng = d(req.get("longitude"));
		if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180)
			return reply(300, "Location is missing.");
		byte[] photo = null;
		String photoText = s(req.get("photo"));
		if (!photoText.isEmpty()) {
			try {
				photo = Base64.getMimeDecoder().decode(photoText);
			} catch (IllegalArgumentException e) {
				return reply(300, "Photo is not valid Base64.");
			}
			if (imageType(photo) == null)
				return reply(300, "Photo is not a PNG or JPEG image.");
		}
		long max = 0;
		for (List<Map<String, Object>> l : List.of(news, citizen, galleries))
			for (Map<String, Object> it : l)
				max = Math.max(max, n(it.get("newsId"), 0));
		String id = Long.toString(max + 1);
		Map<String, Object> it = new LinkedHashMap<>();
		it.put("newsId", id);
		it.put("categoryId", CITIZEN_CATEGORY);
		it.put("title", title);
		it.put("shortContent", content.length() <= 150 ? content : content.substring(0, 147).trim() + "...");
		it.put("content", content);
		it.put("created", System.currentTimeMillis() / 1000);
		String url = "";
		if (photo != null) {
			String name = "citizen-" + id + (imageType(photo).equals("image/png") ? ".png" : ".jpg");
			uploads.put(name, photo);
			url = BASE + "/images/" + name;
		}
		it.put("thumbnailUrl", url);
		it.put("imageUrl", url);
		it.put("imageCaption", photo == null ? "" : s(req.get("photoCaption")));
		it.put("newsUrl", "http://www.tempo.co/read/warga/" + id);
		it.put("newsTinyUrl", "http://tempo.co/s/" + id);
		it.put("topicId", "");
		it.put("topicTitle", "");
		it.put("author", user);
		it.put("latitude", lat);
		it.put("longitude", lng);
		citizen.add(it);
		return reply(200, "Success.");
	}

	static String imageType(byte[] b) {
		if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			return "image/png";
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			return "image/jpeg";
		return null;
	}

	private Map<String, Object> photoFields(Map<String, Object> g) {
		Map<String, Object> m = pick(g, PHOTO_FIELDS);
		m.put("photoTotal", g.get("photos") instanceof List ? ((List<?>) g.get("photos")).size() : 0);
		return m;
	}

	private Map<String, Object> photoList(Map<String, Object> req) {
		String cat = s(req.get("categoryId"));
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> g : galleries)
			if (cat.isEmpty() || cat.equals("0") || cat.equals(s(g.get("categoryId"))))
				items.add(g);
		items.sort(NEWEST_FIRST);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> g : page(items, n(req.get("createdBefore"), 0), n(req.get("limit1"), 0), take(req.get("limit2"))))
			out.add(photoFields(g));
		return listReply(out, items.size());
	}

	private Map<String, Object> photoDetail(Map<String, Object> req) {
		Map<String, Object> g = find(galleries, req);
		if (g == null)
			return oneReply(null);
		Map<String, Object> m = photoFields(g);
		m.put("newsUrl", s(g.get("newsUrl")));
		m.put("newsTinyUrl", s(g.get("newsTinyUrl")));
		List<Object> photos = new ArrayList<>();
		if (g.get("photos") instanceof List)
			for (Object p : (List<?>) g.get("photos"))
				if (p instanceof Map)
					photos.add(pick(new LinkedHashMap<String, Object>(castMap(p)), "imageUrl", "caption"));
		m.put("photos", photos);
		return oneReply(m);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return (Map<String, Object>) o;
	}
}
