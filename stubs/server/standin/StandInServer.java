// Stand-in servers for what the app talks to but can't be had here: its own news service (HTTP on
// localhost:8089), and Twitter, Google's geocoder (HTTP on 127.0.0.1:80, by Host header) and Facebook
// Graph (HTTPS on 127.0.0.1:443). Tests and the start command call start(dataFile) in-process; main()
// runs them on their own. Tests can also make a path answer a given body or wait (answer, hold).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
	public static final int NEWS_PORT = 8089, HTTP_PORT = 80, HTTPS_PORT = 443;
	private static boolean started;
	private static NewsService service;

	private StandInServer() {
	}

	/** Loads the data file and starts the three servers; a second call does nothing. A port already bound counts as running. */
	public static synchronized void start(String dataFile) {
		if (started)
			return;
		try {
			service = new NewsService(Path.of(dataFile));
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("stand-in: cannot load " + dataFile + ": " + e, e);
		}
		// Servers are started from a daemon thread so that their dispatcher threads are daemons too
		// and never keep a test or start-command JVM alive.
		Throwable[] failure = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				startServers();
			} catch (Throwable e) {
				failure[0] = e;
			}
		}, "stand-in-start");
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
			throw new IllegalStateException("stand-in: cannot start servers: " + failure[0], failure[0]);
		started = true;
	}

	public static void main(String[] args) throws InterruptedException {
		if (args.length != 1) {
			System.err.println("usage: java standin.StandInServer <data file>");
			System.exit(2);
		}
		start(args[0]);
		System.out.println("stand-in servers: news service on localhost:" + NEWS_PORT + ", Twitter and geocoder on 127.0.0.1:"
				+ HTTP_PORT + ", Graph on 127.0.0.1:" + HTTPS_PORT);
		Thread.currentThread().join();
	}

	// ---- what the outside services received, shared by every classloader of this JVM ----
	// Robolectric may load this class in more than one classloader while only the first one's servers
	// are bound, so these live in JDK collections kept under one system-properties key.

	@SuppressWarnings("unchecked")
	static Map<String, Object> shared() {
		return (Map<String, Object>) System.getProperties().computeIfAbsent("standin.shared", k -> {
			Map<String, Object> m = new ConcurrentHashMap<>();
			m.put("feedPosts", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
			m.put("statuses", Collections.synchronizedList(new ArrayList<String>()));
			m.put("version", new AtomicReference<String>());
			m.put("answers", new ConcurrentHashMap<String, String>());
			m.put("holds", new ConcurrentHashMap<String, CountDownLatch>());
			return m;
		});
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> feedList() {
		return (List<Map<String, String>>) shared().get("feedPosts");
	}

	@SuppressWarnings("unchecked")
	static List<String> statusList() {
		return (List<String>) shared().get("statuses");
	}

	@SuppressWarnings("unchecked")
	private static AtomicReference<String> versionRef() {
		return (AtomicReference<String>) shared().get("version");
	}

	/** The forms posted to Graph /me/feed, oldest first. */
	public static List<Map<String, String>> feedPosts() {
		synchronized (feedList()) {
			return new ArrayList<>(feedList());
		}
	}

	/** The statuses posted to Twitter's statuses/update.json, oldest first. */
	public static List<String> statuses() {
		synchronized (statusList()) {
			return new ArrayList<>(statusList());
		}
	}

	/** Sets the version /version/ answers; null goes back to the data file's. */
	public static void setVersion(String version) {
		versionRef().set(version);
	}

	// ---- test controls: a news-service path that fails or waits ----

	@SuppressWarnings("unchecked")
	private static Map<String, String> answers() {
		return (Map<String, String>) shared().get("answers");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, CountDownLatch> holds() {
		return (Map<String, CountDownLatch>) shared().get("holds");
	}

	/** Until cleared with a null body, a request whose path starts with the prefix gets this body (200) instead of its reply. */
	public static void answer(String prefix, String body) {
		if (body == null)
			answers().remove(prefix);
		else
			answers().put(prefix, body);
	}

	/** Until release(), a request whose path starts with the prefix waits (ten seconds at most) before it is answered. */
	public static void hold(String prefix) {
		holds().put(prefix, new CountDownLatch(1));
	}

	/** Lets every held request go on. */
	public static void release() {
		holds().values().forEach(CountDownLatch::countDown);
		holds().clear();
	}

	/** Makes a request wait as hold() says, e.g. hold("/news/") or, for Twitter, hold("/oauth/request_token"). */
	static void awaitHold(String path) {
		for (Map.Entry<String, CountDownLatch> e : holds().entrySet())
			if (path.startsWith(e.getKey()))
				try {
					e.getValue().await(10, TimeUnit.SECONDS);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
	}

	// ---- servers ----

	private static ExecutorService pool() {
		return Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-http");
			t.setDaemon(true);
			return t;
		});
	}

	private static void startServers() throws Exception {
		InetAddress lo = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
		serve(HttpServer.create(), new InetSocketAddress(lo, NEWS_PORT), StandInServer::news);
		serve(HttpServer.create(), new InetSocketAddress(lo, HTTP_PORT), Outside::http);
		String store = System.getProperty("javax.net.ssl.trustStore");
		if (store == null || !Files.isReadable(Path.of(store))) {
			System.err.println("stand-in: no readable javax.net.ssl.trustStore, Graph stand-in not started");
			return;
		}
		char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pw);
		}
		// Under Robolectric, Conscrypt stands first among the providers, and beside it the JDK's TLS
		// classes fail to initialize (its EC parameters refuse the JDK's binary curves), which leaves
		// every handshake hanging. So the JDK's TLS is set up, and an engine made, without it.
		Provider conscrypt = Security.getProvider("Conscrypt");
		int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
		SSLContext ctx;
		try {
			Security.removeProvider("Conscrypt");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			ctx.createSSLEngine();
		} finally {
			if (conscrypt != null)
				Security.insertProviderAt(conscrypt, at);
		}
		HttpsServer graph = HttpsServer.create();
		graph.setHttpsConfigurator(new HttpsConfigurator(ctx));
		serve(graph, new InetSocketAddress(lo, HTTPS_PORT), Outside::graph);
	}

	/** Binds the server, hands every path to the handler and starts it; a port already bound counts as running. */
	private static void serve(HttpServer server, InetSocketAddress address, HttpHandler handler) throws IOException {
		try {
			server.bind(address, 0);
		} catch (BindException e) {
			System.err.println("stand-in: port " + address.getPort() + " in use, taking it as running: " + e.getMessage());
			return;
		}
		server.createContext("/", guard(handler));
		server.setExecutor(pool());
		server.start();
	}

	private static HttpHandler guard(HttpHandler h) {
		return ex -> {
			try {
				h.handle(ex);
			} catch (Throwable e) {
				e.printStackTrace();
				try {
					send(ex, 500, "text/plain", "stand-in error: " + e);
				} catch (IOException | RuntimeException ignored) {
				}
			} finally {
				ex.close();
			}
		};
	}

	// ---- HTTP helpers ----

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}

	static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
		send(ex, status, "application/json; charset=utf-8", Json.write(value));
	}

	static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Pairs of a query string or form body, decoded; later keys do not replace earlier ones. */
	static Map<String, String> form(String text, Map<String, String> into) {
		if (text != null)
			for (String pair : text.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				into.putIfAbsent(decode(k), decode(v));
			}
		return into;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	// ---- the news service ----

	@SuppressWarnings("unchecked")
	private static void news(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/images/")) {
			image(ex, path.substring("/images/".length()));
			return;
		}
		if (!path.endsWith("/"))
			path += "/";
		awaitHold(path);
		for (Map.Entry<String, String> e : answers().entrySet())
			if (path.startsWith(e.getKey())) {
				send(ex, 200, "application/json; charset=utf-8", e.getValue());
				return;
			}
		Map<String, Object> req = new LinkedHashMap<>();
		String text = body(ex).trim();
		if (!text.isEmpty()) {
			Object v;
			try {
				v = Json.parse(text);
			} catch (IllegalArgumentException e) {
				sendJson(ex, 400, NewsService.reply(999, "Request body is not JSON: " + e.getMessage()));
				return;
			}
			if (!(v instanceof Map)) {
				sendJson(ex, 400, NewsService.reply(999, "Request body is not a JSON object."));
				return;
			}
			req.putAll((Map<String, Object>) v);
		}
		for (Map.Entry<String, String> e : form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>()).entrySet())
			req.putIfAbsent(e.getKey(), e.getValue());
		Map<String, Object> reply = service.handle(path, req, versionRef().get());
		if (reply == null)
			sendJson(ex, 404, NewsService.reply(999, "Unknown path " + path));
		else
			sendJson(ex, 200, reply);
	}

	private static void image(HttpExchange ex, String name) throws IOException {
		byte[] b = name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") ? service.uploads.get(name) : null;
		if (b == null && name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".")) {
			Path f = service.imageDir.resolve(name);
			if (Files.isRegularFile(f))
				b = Files.readAllBytes(f);
		}
		if (b == null) {
			send(ex, 404, "text/plain", "no image " + name);
			return;
		}
		String type = NewsService.imageType(b);
		send(ex, 200, type != null ? type : "application/octet-stream", b);
	}
}
