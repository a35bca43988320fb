/*
 * ForumServer: a stand-in replacement of the forum's server, for development and tests.
 * It keeps its state in memory, seeded at start from stubs/server/data.json, and serves
 * stubs/server/files/ under /files/. Every API call is answered with HTTP 200 and a JSON object.
 */
package com.jalsaren.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ForumServer {
	/** One app start reported by log/appBoot. */
	public record Boot(String token, String mac, long time) {}

	/** The 7 credits of a user, in the order of the profile's creditsList; 2 = 斑马币, 4 = 斑马X. */
	static final String[] CREDITS = {"积分", "威望", "斑马币", "经验值", "斑马X", "斑马豆", "欢瑞币"};
	static final int PAGE = 10;

	private final HttpServer server;
	private final Path files;
	/** path (no leading "/") -> handler: request params -> JSON answer; run one at a time */
	private final Map<String, Function<Map<String, String>, JsonObject>> handlers = new HashMap<>();
	/** files uploaded in multipart requests: name -> bytes, served under /files/ like the seeded ones */
	private final Map<String, byte[]> uploads = new HashMap<>();

	// state shared by the APIs; each API keeps the rest of its own state
	final JsonObject seed;
	private final JsonObject ads;	// pid -> [{icon, url}], paths relative to this server
	private final List<Boot> boots = new ArrayList<>();
	/** groupid -> {title, icon} */
	final JsonObject groups;
	/** [{uid, name, passwd, groupid, isadmin, avatar, sightml, credits:[7 numbers, as CREDITS], openid (when bound),
	 *   signs:["yyyy-MM-dd" days signed in] (when signed), profile:{gender, birthday, customTitle, oltime, regdate, email, emailstatus} (when set)}] */
	final JsonArray users;
	/** token -> uid */
	final Map<String, String> tokens = new HashMap<>();
	/** [{fid, parent ("0" = top level, "-1" = not listed), name, icon, types:[{typeid, typename}]}] */
	final JsonArray forums;
	/** [{tid, fid, typeid, uid, subject, message, dateline, views, recommend, attachment:[path],
	 *   replies:[{pid, uid, message, dateline, attachment:[path], rid (replied pid or "0")}]}];
	 *  recommend: true lists it in getThreads/recomment (missing = false) */
	final JsonArray threads;
	/** [{favid, uid, id, idtype (tid, fid or aid), title, dateline}] */
	final JsonArray favorites;
	/** private messages: [{plid, fromUid, toUid, msg, dateline}]; one plid per pair of users */
	final JsonArray pms;
	/** notices: [{uid, type "thread" (a reply to the user's thread or comment, with fid, tid) or "system", msg, dateline}] */
	final JsonArray notices;
	/** [{uid, dateline, operation, creditNumber (signed), creditName}] */
	final JsonArray creditRecords;

	private ForumServer(int port, Path data) throws IOException {
		seed = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
		files = data.toAbsolutePath().getParent().resolve("files");
		ads = seed.getAsJsonObject("ads");
		groups = seed.getAsJsonObject("groups");
		users = seed.getAsJsonArray("users");
		forums = seed.getAsJsonArray("forums");
		threads = seed.getAsJsonArray("threads");
		favorites = seed.getAsJsonArray("favorites");
		pms = seed.getAsJsonArray("pms");
		notices = seed.getAsJsonArray("notices");
		creditRecords = seed.getAsJsonArray("creditRecords");

		on("log/appBoot", this::appBoot);
		on("getAds", this::getAds);
		new AccountApi(this);
		new ForumApi(this);
		new MallApi(this);
		new HomeApi(this);
		new TaskApi(this);
		new NoticeApi(this);

		server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the port (0 = any free port) with the data file of system property "forum.data" or stubs/server/data.json. */
	public static ForumServer start(int port) throws IOException {
		return new ForumServer(port, Paths.get(System.getProperty("forum.data", "stubs/server/data.json")));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Base URL of this server, ending with "/" (the app's BANMA_URL). */
	public String url() {
		return "http://localhost:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The boots recorded so far, oldest first. */
	public synchronized List<Boot> boots() {
		return new ArrayList<>(boots);
	}

	/** Answers a call as a request to the path would, with params given as key, value, key, value... */
	public synchronized JsonObject call(String path, String... params) {
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		return handlers.get(path).apply(p);
	}

	void on(String path, Function<Map<String, String>, JsonObject> handler) {
		handlers.put(path, handler);
	}

	// ---- endpoints ----

	private JsonObject appBoot(Map<String, String> p) {
		boots.add(new Boot(param(p, "token"), param(p, "mac"), System.currentTimeMillis()));
		return ok();
	}

	private JsonObject getAds(Map<String, String> p) {
		JsonObject r = ok();
		JsonArray list = ads.getAsJsonArray(param(p, "pid"));
		if (list == null) {
			return r;	// no "ads": the splash keeps its logo
		}
		String num = param(p, "num");
		int n = num.isEmpty() ? list.size() : Math.min(Integer.parseInt(num), list.size());
		JsonArray out = new JsonArray();
		for (int i = 0; i < n; i++) {
			JsonObject ad = list.get(i).getAsJsonObject();
			JsonObject a = new JsonObject();
			a.addProperty("icon", absolute(ad.get("icon").getAsString()));
			a.addProperty("url", absolute(ad.get("url").getAsString()));
			out.add(a);
		}
		r.add("ads", out);
		return r;
	}

	// ---- helpers shared by the APIs ----

	/** The user of the request's token, or null when the token is missing or no longer valid. */
	JsonObject user(Map<String, String> p) {
		String uid = tokens.get(param(p, "token"));
		return uid == null ? null : find(users, "uid", uid);
	}

	/** The answer to a call whose token is missing or no longer valid. */
	static JsonObject notLoggedIn() {
		return fail(4, "请先登录");
	}

	/** The user's group {title, icon}. */
	JsonObject group(JsonObject u) {
		return groups.getAsJsonObject(str(u, "groupid"));
	}

	/** Adds n (may be negative) to the user's credit i (an index of CREDITS) and records it as the operation. */
	void credit(JsonObject u, int i, int n, String operation) {
		JsonArray c = u.getAsJsonArray("credits");
		c.set(i, new JsonPrimitive(c.get(i).getAsInt() + n));
		JsonObject r = new JsonObject();
		r.addProperty("uid", str(u, "uid"));
		r.addProperty("dateline", now());
		r.addProperty("operation", operation);
		r.addProperty("creditNumber", (n > 0 ? "+" : "") + n);
		r.addProperty("creditName", CREDITS[i]);
		creditRecords.add(r);
	}

	/** Keeps a system notice for the user. */
	void notice(String uid, String msg) {
		JsonObject n = new JsonObject();
		n.addProperty("uid", uid);
		n.addProperty("type", "system");
		n.addProperty("msg", msg);
		n.addProperty("dateline", now());
		notices.add(n);
	}

	/** The conversation id of two users: the one they already have, else a new one. */
	String plid(String uid1, String uid2) {
		int max = 0;
		for (JsonElement e : pms) {
			JsonObject m = e.getAsJsonObject();
			if (str(m, "fromUid").equals(uid1) && str(m, "toUid").equals(uid2)
					|| str(m, "fromUid").equals(uid2) && str(m, "toUid").equals(uid1)) {
				return str(m, "plid");
			}
			max = Math.max(max, Integer.parseInt(str(m, "plid")));
		}
		return String.valueOf(max + 1);
	}

	/** Page p.get("page") ("1" first, missing = 1) of the list, PAGE rows a page. */
	static <T> List<T> page(List<T> list, Map<String, String> p) {
		int page = param(p, "page").isEmpty() ? 1 : Integer.parseInt(param(p, "page"));
		int from = Math.min((page - 1) * PAGE, list.size());
		return list.subList(from, Math.min(from + PAGE, list.size()));
	}

	/** The rows by dateline, newest first; of equal ones the later added first. */
	static List<JsonObject> newestFirst(List<JsonObject> rows) {
		List<JsonObject> out = new ArrayList<>(rows);
		Collections.reverse(out);
		out.sort(Comparator.comparing((JsonObject o) -> str(o, "dateline")).reversed());
		return out;
	}

	/** The next free number for key in the array (1 + the largest one). */
	static String nextId(JsonArray a, String key) {
		int max = 0;
		for (JsonElement e : a) {
			max = Math.max(max, Integer.parseInt(str(e.getAsJsonObject(), key)));
		}
		return String.valueOf(max + 1);
	}

	/** Now as "yyyy-MM-dd HH:mm:ss", the form of every dateline. */
	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** The first object of the array whose key has the value, or null. */
	static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a) {
			if (str(e.getAsJsonObject(), key).equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The objects of the array whose key has the value, in the array's order. */
	static List<JsonObject> all(JsonArray a, String key, String value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : a) {
			if (str(e.getAsJsonObject(), key).equals(value)) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** A value as text; a missing key reads as "". */
	static String str(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null ? "" : v.getAsString();
	}

	static JsonObject ok() {
		JsonObject r = new JsonObject();
		r.addProperty("resultCode", 0);
		return r;
	}

	static JsonObject fail(int code, String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("resultCode", code);
		r.addProperty("msg", msg);
		return r;
	}

	/** A missing param reads as "". */
	static String param(Map<String, String> p, String name) {
		return p.getOrDefault(name, "");
	}

	/** "files/x.png" -> "http://localhost:<port>/files/x.png"; "" and absolute URLs stay. */
	String absolute(String path) {
		return path.isEmpty() || path.contains("://") ? path : url() + path;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		if (path.startsWith("files/")) {
			String name = Paths.get(path.substring(6)).getFileName().toString();
			byte[] upload;
			synchronized (this) {
				upload = uploads.get(name);
			}
			Path f = files.resolve(name);
			if (upload == null && !Files.isRegularFile(f)) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : "image/png",
						upload != null ? upload : Files.readAllBytes(f));
			}
			return;
		}
		Function<Map<String, String>, JsonObject> h = handlers.get(path);
		JsonObject r;
		try {
			Map<String, String> p = params(ex);
			synchronized (this) {
				r = h == null ? fail(1, "unknown path: " + path) : h.apply(p);
			}
		} catch (RuntimeException e) {
			r = fail(1, e.toString());
		}
		send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Params from the query string, then the body: a JSON object, form-urlencoded, or multipart.
	 * A multipart file part is kept as an upload and its param holds the path to it ("files/...");
	 * several files of one name are joined by "\n".
	 */
	private Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		byte[] raw = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) {
			multipart(raw, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p);
			return p;
		}
		String body = new String(raw, StandardCharsets.UTF_8).trim();
		if (body.startsWith("{")) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
				JsonElement v = e.getValue();
				p.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
		} else {
			form(body, p);
		}
		return p;
	}

	private void multipart(byte[] raw, String boundary, Map<String, String> p) {
		String body = new String(raw, StandardCharsets.ISO_8859_1);	// one char a byte
		for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;	// the preamble and the closing "--"
			}
			String head = part.substring(0, end);
			String content = part.substring(end + 4, part.length() - 2);	// less the CRLF before the next boundary
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			String value;
			if (head.contains("filename=")) {
				String file;
				synchronized (this) {
					file = "up" + (uploads.size() + 1) + ".png";
					uploads.put(file, content.getBytes(StandardCharsets.ISO_8859_1));
				}
				value = p.containsKey(name.group(1)) ? p.get(name.group(1)) + "\n" + "files/" + file : "files/" + file;
			} else {
				value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
			p.put(name.group(1), value);
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Port: first argument, else system property "port", else 8080. */
	public static void main(String[] args) throws IOException {
		ForumServer s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080")));
		System.out.println("Forum server at " + s.url());
	}
}
