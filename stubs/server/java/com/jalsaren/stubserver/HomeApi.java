/* The user's own pages of the stand-in forum server (see ForumServer): profile, sign-in, avatar, records, favourites. */
package com.jalsaren.stubserver;

import static com.jalsaren.stubserver.ForumServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class HomeApi {
	/** 斑马币 given by a day's sign-in */
	static final int SIGN_COINS = 5;
	static final String[] PROFILE = {"gender", "birthday", "customTitle", "oltime", "regdate", "email", "emailstatus"};

	private final ForumServer s;

	HomeApi(ForumServer s) {
		this.s = s;
		s.on("home/profile", this::profile);
		s.on("home/checkSign", this::checkSign);
		s.on("home/sign", this::sign);
		s.on("avatar/upload", this::avatar);
		s.on("forum/threadRecord", this::threadRecord);
		s.on("forum/repliesRecord", this::repliesRecord);
		s.on("home/creditRecord", this::creditRecord);
		s.on("home/favorite", this::favorite);
		s.on("home/delFavorite", this::delFavorite);
	}

	private JsonObject profile(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		String uid = str(u, "uid");
		int threads = 0, posts = 0;
		for (JsonElement e : s.threads) {
			JsonObject t = e.getAsJsonObject();
			threads += str(t, "uid").equals(uid) ? 1 : 0;
			posts += all(t.getAsJsonArray("replies"), "uid", uid).size();
		}
		JsonObject r = ok();
		r.addProperty("avatar", s.absolute(str(u, "avatar")));
		r.addProperty("userName", str(u, "name"));
		r.addProperty("sightml", str(u, "sightml"));
		r.addProperty("userGroup", str(s.group(u), "title"));
		r.addProperty("threads", String.valueOf(threads));
		r.addProperty("posts", String.valueOf(posts));
		JsonArray credits = new JsonArray();
		for (int i = 0; i < CREDITS.length; i++) {
			JsonObject c = new JsonObject();
			c.addProperty("creditName", CREDITS[i]);
			c.addProperty("creditNumber", u.getAsJsonArray("credits").get(i).getAsString());
			credits.add(c);
		}
		r.add("creditsList", credits);
		JsonObject info = new JsonObject();
		JsonObject profile = u.has("profile") ? u.getAsJsonObject("profile") : new JsonObject();
		for (String k : PROFILE) {
			info.addProperty(k, str(profile, k));
		}
		r.add("profileInfo", info);
		return r;
	}

	/** isSign "1": not signed today yet (as the app reads it), "0": signed. */
	private JsonObject checkSign(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject r = ok();
		r.addProperty("isSign", signs(u).contains(LocalDate.now().toString()) ? "0" : "1");
		return r;
	}

	private JsonObject sign(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		String today = LocalDate.now().toString();
		if (signs(u).contains(today)) {
			return fail(2, "今天已经签到过了");
		}
		u.getAsJsonArray("signs").add(today);
		s.credit(u, 2, SIGN_COINS, "每日签到");
		s.notice(str(u, "uid"), "签到成功，获得" + SIGN_COINS + "个斑马币。");
		return ok();
	}

	/** The user's sign-in days ("yyyy-MM-dd"), made empty on first use. */
	private static List<String> signs(JsonObject u) {
		if (!u.has("signs")) {
			u.add("signs", new JsonArray());
		}
		List<String> days = new ArrayList<>();
		u.getAsJsonArray("signs").forEach(d -> days.add(d.getAsString()));
		return days;
	}

	/** The multipart file part "pics" becomes the user's avatar. */
	private JsonObject avatar(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		String pic = param(p, "pics");
		if (pic.isEmpty()) {
			return fail(1, "请选择头像");
		}
		u.addProperty("avatar", pic.split("\n")[0]);
		return ok();
	}

	private JsonObject threadRecord(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonArray list = new JsonArray();
		for (JsonObject t : page(newestFirst(all(s.threads, "uid", str(u, "uid"))), p)) {
			JsonObject row = new JsonObject();
			row.addProperty("tid", str(t, "tid"));
			row.addProperty("dateline", str(t, "dateline"));
			row.addProperty("title", str(t, "subject"));
			row.addProperty("forumName", forumName(t));
			row.addProperty("replies", String.valueOf(t.getAsJsonArray("replies").size()));
			row.addProperty("views", str(t, "views"));
			list.add(row);
		}
		JsonObject r = ok();
		r.add("myThreadList", list);
		return r;
	}

	private JsonObject repliesRecord(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement e : s.threads) {
			JsonObject t = e.getAsJsonObject();
			for (JsonObject reply : all(t.getAsJsonArray("replies"), "uid", str(u, "uid"))) {
				JsonObject row = new JsonObject();
				row.addProperty("tid", str(t, "tid"));
				row.addProperty("dateline", str(reply, "dateline"));
				row.addProperty("repliesMsg", str(reply, "message"));
				row.addProperty("forumName", forumName(t));
				rows.add(row);
			}
		}
		JsonObject r = ok();
		r.add("myRepliesList", array(page(newestFirst(rows), p)));
		return r;
	}

	private JsonObject creditRecord(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject r = ok();
		r.add("myCreditRecord", array(page(newestFirst(all(s.creditRecords, "uid", str(u, "uid"))), p)));
		return r;
	}

	/** Favourites of idtype = param "type", newest first: {favid, id, title, dateline}. */
	private JsonObject favorite(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject f : newestFirst(all(s.favorites, "uid", str(u, "uid")))) {
			if (str(f, "idtype").equals(param(p, "type"))) {
				JsonObject row = new JsonObject();
				for (String k : new String[] {"favid", "id", "title", "dateline"}) {
					row.addProperty(k, str(f, k));
				}
				rows.add(row);
			}
		}
		JsonObject r = ok();
		r.add("favoriteList", array(page(rows, p)));
		return r;
	}

	private JsonObject delFavorite(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject f = find(s.favorites, "favid", param(p, "favid"));
		if (f == null || !str(f, "uid").equals(str(u, "uid"))) {
			return fail(2, "收藏不存在");
		}
		s.favorites.remove(f);
		return ok();
	}

	private String forumName(JsonObject t) {
		JsonObject f = find(s.forums, "fid", str(t, "fid"));
		return f == null ? "" : str(f, "name");
	}

	private static JsonArray array(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		rows.forEach(a::add);
		return a;
	}
}
