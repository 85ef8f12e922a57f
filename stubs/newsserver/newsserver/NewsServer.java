package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the news server, for the tests and the start command: a small HTTP server on
 * 127.0.0.1 that answers only what the app calls, from the data files in stubs/newsserver/data/
 * (articles.json, accounts.json, WEBFILES/). lst_login.php reads its form from the POST body,
 * never from the address. As a sign-in and subscription stand-in it answers
 * unpaid: isactivedigital is always "0", and requireaccess is "1" unless a test's own call to
 * allowFreeArticles has given an account free articles that it has not used up.
 */
public class NewsServer {

	private static final File DATA = new File("stubs/newsserver/data");
	private static final int FREE_ARTICLES = 10;

	private final HttpServer server;
	/** Story ids each user has opened through lst_article.php. */
	private final Map<String, Set<String>> read = new HashMap<String, Set<String>>();
	/** Accounts given this month's free articles by a test's own call. */
	private final Set<String> freeArticles = new HashSet<String>();

	private NewsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static NewsServer start() throws IOException {
		return new NewsServer();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** For a test's own call only: lets this account open premium articles while it has free ones left. */
	public synchronized void allowFreeArticles(String username) {
		freeArticles.add(username);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/api/apps/fj_thag.php"))
				send(exchange, 200, "application/json", feed(query));
			else if (path.equals("/api/apps/lst_login.php"))
				send(exchange, 200, "application/json", login(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
			else if (path.equals("/api/apps/fj_checkarticle.php"))
				send(exchange, 200, "application/json", access(query, false));
			else if (path.equals("/api/apps/lst_article.php"))
				send(exchange, 200, "application/json", access(query, true));
			else if (path.startsWith("/WEBFILES/"))
				picture(exchange, path.substring("/WEBFILES/".length()));
			else
				send(exchange, 404, "text/plain", "not found");
		} catch (JSONException | RuntimeException e) {
			send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
		}
	}

	/** The articles tagged thag, rows [rowsfrom, rowsto) of them. */
	private String feed(Map<String, String> query) throws IOException, JSONException {
		JSONArray all = new JSONArray(data("articles.json"));
		int from = Integer.parseInt(query.get("rowsfrom"));
		int to = Integer.parseInt(query.get("rowsto"));
		JSONArray rows = new JSONArray();
		int row = 0;
		for (int i = 0; i < all.length(); i++) {
			JSONObject article = all.getJSONObject(i);
			if (!article.getString("thag").equalsIgnoreCase(query.get("thag")))
				continue;
			if (row >= from && row < to)
				rows.put(article);
			row++;
		}
		return answer("thagapi", rows);
	}

	private String login(Map<String, String> query) throws IOException, JSONException {
		JSONArray accounts = new JSONArray(data("accounts.json"));
		JSONObject result = new JSONObject().put("loginresponse", "failed");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString("username").equals(query.get("username"))
					&& account.getString("password").equals(query.get("password"))) {
				result = new JSONObject().put("loginresponse", "success")
						.put("custid", account.getString("custid"))
						.put("username", account.getString("username"))
						.put("fname", account.getString("fname"))
						.put("isactivedigital", "0")
						.put("accountenddate", account.getString("accountenddate"));
			}
		}
		return answer("loginapi", new JSONArray().put(result));
	}

	/** Access is required but for an account with free articles left; opening an article counts against them. */
	private synchronized String access(Map<String, String> query, boolean opening) throws JSONException {
		String user = query.containsKey("username") ? query.get("username") : "";
		Set<String> stories = read.get(user);
		if (stories == null) {
			stories = new HashSet<String>();
			read.put(user, stories);
		}
		if (opening && query.containsKey("storyid"))
			stories.add(query.get("storyid"));
		int left = Math.max(0, FREE_ARTICLES - stories.size());
		boolean free = freeArticles.contains(user) && left > 0;
		JSONObject result = new JSONObject().put("articleresponse", free ? "free article" : "subscription required")
				.put("requireaccess", free ? "0" : "1")
				.put("requireaccessarticlesleft", String.valueOf(left));
		return answer("articleapi", new JSONArray().put(result));
	}

	private void picture(HttpExchange exchange, String name) throws IOException {
		File file = new File(new File(DATA, "WEBFILES"), name);
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
	}

	private static String answer(String api, JSONArray rows) throws JSONException {
		JSONObject inner = new JSONObject().put(api, rows);
		return new JSONObject().put("livestockapp", new JSONArray().put(inner)).toString();
	}

	private static String data(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
