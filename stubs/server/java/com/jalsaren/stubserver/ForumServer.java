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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class ForumServer {
	/** One app start reported by log/appBoot. */
	public record Boot(String token, String mac, long time) {}

	private final HttpServer server;
	private final Path files;
	/** path (no leading "/") -> handler: request params -> JSON answer */
	private final Map<String, Function<Map<String, String>, JsonObject>> handlers = new HashMap<>();

	// state
	private final JsonObject ads;	// pid -> [{icon, url}], paths relative to this server
	private final List<Boot> boots = new ArrayList<>();
	private final JsonObject groups;	// groupid -> group icon
	private final JsonArray users;	// [{uid, name, passwd, groupid, isadmin, avatar, openid (when bound)}]
	private final Map<String, String> tokens = new HashMap<>();	// token -> uid
	private final JsonArray forums;	// [{fid, parent ("0" = top level), name, icon, types:[{typeid, typename}]}]
	private final JsonArray threads;	// [{tid, fid, uid, subject, message, dateline, views, attachment:[path], replies:[{uid, message}]}]

	private ForumServer(int port, Path data) throws IOException {
		JsonObject seed = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
		files = data.toAbsolutePath().getParent().resolve("files");
		ads = seed.getAsJsonObject("ads");
		groups = seed.getAsJsonObject("groups");
		users = seed.getAsJsonArray("users");
		forums = seed.getAsJsonArray("forums");
		threads = seed.getAsJsonArray("threads");

		handlers.put("log/appBoot", this::appBoot);
		handlers.put("getAds", this::getAds);
		handlers.put("login/reg", this::reg);
		handlers.put("getForum", this::getForum);
		handlers.put("getThreads", this::getThreads);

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

	// ---- endpoints ----

	private synchronized JsonObject appBoot(Map<String, String> p) {
		boots.add(new Boot(param(p, "token"), param(p, "mac"), System.currentTimeMillis()));
		return ok();
	}

	private synchronized JsonObject getAds(Map<String, String> p) {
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

	private synchronized JsonObject reg(Map<String, String> p) {
		String name = param(p, "uname");
		if (name.isEmpty() || param(p, "passwd").isEmpty()) {
			return fail(1, "用户名和密码不能为空");
		}
		if (find(users, "name", name) != null) {
			return fail(2, "用户名已被注册");
		}
		int uid = 0;
		for (JsonElement e : users) {
			uid = Math.max(uid, e.getAsJsonObject().get("uid").getAsInt());
		}
		JsonObject u = new JsonObject();
		u.addProperty("uid", String.valueOf(uid + 1));
		u.addProperty("name", name);
		u.addProperty("passwd", param(p, "passwd"));
		u.addProperty("groupid", "10");	// 新手
		u.addProperty("isadmin", "0");
		u.addProperty("avatar", "files/avatar.png");
		if (!param(p, "openid").isEmpty()) {
			u.addProperty("openid", param(p, "openid"));
		}
		users.add(u);
		return session(u);
	}

	/** gid is not used: every group sees every forum. */
	private synchronized JsonObject getForum(Map<String, String> p) {
		JsonArray out = new JsonArray();
		for (JsonObject f : children(param(p, "fid"))) {
			String fid = str(f, "fid");
			int posts = 0;
			int today = 0;
			List<JsonObject> list = threadsOf(fid);
			for (JsonObject t : list) {
				posts += 1 + t.getAsJsonArray("replies").size();
				today += str(t, "dateline").startsWith(LocalDate.now().toString()) ? 1 : 0;
			}
			JsonObject o = new JsonObject();
			o.addProperty("fid", fid);
			o.addProperty("name", str(f, "name"));
			o.addProperty("icon", absolute(str(f, "icon")));
			o.addProperty("threads", list.size());
			o.addProperty("posts", posts);
			o.addProperty("todayposts", today);
			o.addProperty("linksub", children(fid).isEmpty() ? "0" : "1");
			out.add(o);
		}
		JsonObject r = ok();
		r.add("forums", out);
		return r;
	}

	/** A page ("1" first) of the forum's threads, newest first, with the forum's thread types. */
	private synchronized JsonObject getThreads(Map<String, String> p) {
		JsonObject forum = find(forums, "fid", param(p, "fid"));
		if (forum == null) {
			return fail(1, "版块不存在");
		}
		List<JsonObject> list = threadsOf(str(forum, "fid"));
		int page = param(p, "page").isEmpty() ? 1 : Integer.parseInt(param(p, "page"));
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, list.size()); i++) {
			out.add(threadRow(list.get(i)));
		}
		JsonObject r = ok();
		r.add("threadlist", out);
		r.add("threadtypes", forum.getAsJsonArray("types").deepCopy());
		return r;
	}

	// ---- helpers ----

	static final int PAGE = 10;

	/** The login answer for the user, with a new token. */
	private JsonObject session(JsonObject u) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, str(u, "uid"));
		JsonObject r = ok();
		for (String k : new String[] {"uid", "name", "isadmin", "groupid"}) {
			r.addProperty(k, str(u, k));
		}
		r.addProperty("token", token);
		return r;
	}

	/** The forums under parent fid ("" = "0", the top level). */
	private List<JsonObject> children(String parent) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : forums) {
			if (str(e.getAsJsonObject(), "parent").equals(parent.isEmpty() ? "0" : parent)) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** The forum's threads, newest first. */
	private List<JsonObject> threadsOf(String fid) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : threads) {
			if (str(e.getAsJsonObject(), "fid").equals(fid)) {
				out.add(e.getAsJsonObject());
			}
		}
		out.sort((a, b) -> str(b, "dateline").compareTo(str(a, "dateline")));
		return out;
	}

	/** A thread as a list row: author, counts, excerpt, image URLs and the first 3 replies. */
	private JsonObject threadRow(JsonObject t) {
		JsonObject author = find(users, "uid", str(t, "uid"));
		JsonObject r = new JsonObject();
		for (String k : new String[] {"fid", "tid", "subject", "dateline", "views"}) {
			r.addProperty(k, str(t, k));
		}
		r.addProperty("authorpic", absolute(str(author, "avatar")));
		r.addProperty("groupIcon", absolute(groups.get(str(author, "groupid")).getAsString()));
		r.addProperty("author", str(author, "name"));
		JsonArray replies = t.getAsJsonArray("replies");
		r.addProperty("replies", String.valueOf(replies.size()));
		String msg = str(t, "message");
		r.addProperty("tidcontent", msg.length() > 100 ? msg.substring(0, 100) : msg);
		JsonArray att = new JsonArray();
		for (JsonElement e : t.getAsJsonArray("attachment")) {
			att.add(absolute(e.getAsString()));
		}
		r.add("attachment", att);
		JsonArray top = new JsonArray();
		for (int i = 0; i < Math.min(3, replies.size()); i++) {
			JsonObject re = replies.get(i).getAsJsonObject();
			JsonObject u = find(users, "uid", str(re, "uid"));
			JsonObject o = new JsonObject();
			o.addProperty("authorpic", absolute(str(u, "avatar")));
			o.addProperty("author", str(u, "name"));
			o.addProperty("message", str(re, "message"));
			top.add(o);
		}
		r.add("repliestop", top);
		return r;
	}

	/** The first object of the array whose key has the value, or null. */
	private static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a) {
			if (str(e.getAsJsonObject(), key).equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** A value as text; a missing key reads as "". */
	private static String str(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null ? "" : v.getAsString();
	}

	private static JsonObject ok() {
		JsonObject r = new JsonObject();
		r.addProperty("resultCode", 0);
		return r;
	}

	private static JsonObject fail(int code, String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("resultCode", code);
		r.addProperty("msg", msg);
		return r;
	}

	/** A missing param reads as "". */
	private static String param(Map<String, String> p, String name) {
		return p.getOrDefault(name, "");
	}

	/** "files/x.png" -> "http://localhost:<port>/files/x.png"; "" and absolute URLs stay. */
	private String absolute(String path) {
		return path.isEmpty() || path.contains("://") ? path : url() + path;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		if (path.startsWith("files/")) {
			Path f = files.resolve(Paths.get(path.substring(6)).getFileName().toString());
			if (!Files.isRegularFile(f)) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(f));
			}
			return;
		}
		Function<Map<String, String>, JsonObject> h = handlers.get(path);
		JsonObject r;
		try {
			r = h == null ? fail(1, "unknown path: " + path) : h.apply(params(ex));
		} catch (RuntimeException e) {
			r = fail(1, e.toString());
		}
		send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Params from the query string, then the body (a JSON object, or form-urlencoded). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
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
