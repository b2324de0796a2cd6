// Part of the stand-in for the app's backend: HTTP on port 80 and HTTPS on port 443 of the
// loopback address, one set of paths for api.example, www.sportsfeed.example, www.server.example
// and www.app.example, and the routing of each path to the store.
// Usage: java -cp CLASSES stubserver.Server SEED.json KEYSTORE.p12 STOREPASS
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server implements HttpHandler {

	private final Store store;

	private Server(Store store) {
		this.store = store;
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: stubserver.Server SEED.json KEYSTORE STOREPASS");
			System.exit(2);
		}
		Store store = new Store((Map<String, Object>) Json.parse(Files.readString(Path.of(args[0]))));
		Server handler = new Server(store);
		InetAddress loopback = InetAddress.getLoopbackAddress();

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		char[] password = args[2].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", handler);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();

		System.out.println("stub server listening on " + loopback.getHostAddress() + " ports 80 and 443");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
		String query = exchange.getRequestURI().getRawQuery();
		String line = exchange.getRequestMethod() + " " + host + path
				+ (query == null ? "" : "?" + query.replaceAll("(?i)(APIToken|Password)=[^&]*", "$1=<hidden>"));
		int status = 200;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> params = Json.form(query, new LinkedHashMap<>());
			if (type.startsWith("application/x-www-form-urlencoded")) {
				Json.form(new String(body, StandardCharsets.UTF_8), params);
			}
			String lower = path.toLowerCase(Locale.US);
			synchronized (store) {
				if (lower.startsWith("/images/")) {
					byte[] image = store.image(path.substring("/images/".length()));
					if (image == null) {
						throw new Store.Failure(404, "no image at " + path);
					}
					send(exchange, 200, imageType(image), image);
				} else if (lower.startsWith("/hookups/track/")) {
					// www.app.example: the page an online deal opens; counts the click, then goes on
					Store.Promotion deal = store.click(path.substring("/hookups/track/".length()), "");
					exchange.getResponseHeaders().set("Location", deal.link);
					send(exchange, status = 302, "text/plain", new byte[0]);
				} else if (lower.equals("/services/mediauploader.aspx") || lower.equals("/services/uploadheadshot.aspx")) {
					byte[] data = part(body, type, "data");
					if (data == null) {
						throw new Store.Failure(400, "no part named data");
					}
					sendJson(exchange, 200, store.upload(params, data, lower.endsWith("uploadheadshot.aspx")));
				} else if (lower.equals("/members/editsports.aspx")) {
					String page = store.editSportsPage(params, "POST".equals(exchange.getRequestMethod()));
					send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				} else if (lower.startsWith("/api/")) {
					String action = path.substring("/api/".length()).replaceAll("(?i)/JSON/?$", "");
					sendJson(exchange, 200, dispatch(action, params));
				} else {
					throw new Store.Failure(404, "nothing at " + path);
				}
			}
		} catch (Store.Failure f) {
			sendJson(exchange, status = f.status, Json.obj("Error", f.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendJson(exchange, status = 500, Json.obj("Error", String.valueOf(e)));
		}
		System.out.println(line + " -> " + status);
	}

	/** Action paths under /API/, matched without regard to case. */
	private Object dispatch(String action, Map<String, String> p) {
		switch (action.toLowerCase(Locale.US)) {
		case "members/authenticatemember": return store.authenticate(p);
		case "members/createmember": return store.createMember(p);
		case "members/getmember": return store.getMember(p);
		case "members/getmemberbyemailaddress": return store.getMemberByEmail(p);
		case "members/getsportslist": return store.sportsList(p);
		case "members/getmembersfollowing": return store.membersFollowing(p, false);
		case "members/getbrandsfollowing": return store.membersFollowing(p, true);
		case "members/getfollowers": return store.followers(p);
		case "members/isfollowing": return store.isFollowing(p);
		case "members/followmember": return store.follow(p);
		case "members/unfollowmember": return store.unfollow(p);
		case "brands/getbrands": return store.brands(p);
		case "sports/getallsports": return store.allSports();
		case "sports/getsportsbymember": return store.sportsByMember(p);
		case "spots/getspot": return store.getSpot(p);
		case "spots/getspots": return store.getSpots(p);
		case "spots/queryspots": return store.querySpots(p);
		case "spots/getspotsbymember": return store.spotsByMember(p);
		case "spots/isfavorite": return store.isFavorite(p);
		case "spots/markfavorite": return store.markFavorite(p);
		case "spots/savespot": return store.saveSpot(p);
		case "spots/getmembers": return store.spotMembers(p);
		case "spots/getmedia": return store.spotMedia(p);
		case "sessions/getmedia": return store.sessionMedia(p);
		case "media/getmediabymember": return store.memberMedia(p);
		case "media/mapsinglemedia": return store.mapMedia(p);
		case "sessions/savesession": return store.saveSession(p);
		case "sessions/getsession": return store.getSession(p);
		case "sessions/getsessionsbymember": return store.sessionsBy(p, false);
		case "sessions/getsessionsbyspot": return store.sessionsBy(p, true);
		case "reviews/savereview": return store.saveReview(p);
		case "reviews/getreviewsbyspot": return store.reviewsBy(p, true);
		case "reviews/getreviewsbymember": return store.reviewsBy(p, false);
		case "comments/savecomment": return store.saveComment(p);
		case "comments/getcommentsbymember": return store.commentsByMember(p);
		case "activityfeed/getactivityfeedbymember": return store.feedByMember(p);
		case "activityfeed/getactivityfeedbyspot": return store.feedBySpot(p);
		case "activityfeed/getactivityfeedbylatlon": return store.feedByLatLon(p);
		case "hookups/gethookups": return store.hookups(p);
		case "hookups/gethookupsbyspot": return store.hookupsBySpot(p);
		case "hookups/trackclick": return store.trackClick(p);
		case "local/getweather": return store.weather(p);
		case "facebook/mapmember2facebook": return store.mapFacebook(p);
		case "error_post": return store.errorReport(p);
		default: throw new Store.Failure(404, "no action " + action);
		}
	}

	/** The bytes of the multipart/form-data part with the given name, or null. */
	static byte[] part(byte[] body, String contentType, String name) {
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// the first delimiter has no line break before it
		int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0) {
				return null;
			}
			int next = indexOf(body, delimiter, headersEnd + 4);
			if (next < 0) {
				return null;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			if (headers.toLowerCase(Locale.US).contains("name=\"" + name.toLowerCase(Locale.US) + "\"")) {
				return Arrays.copyOfRange(body, headersEnd + 4, next);
			}
			start = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return "image/gif";
		}
		return (b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) ? "image/jpeg" : "application/octet-stream";
	}

	private static void sendJson(HttpExchange exchange, int status, Object reply) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
