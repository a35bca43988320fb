/* Notices and private messages of the stand-in forum server (see ForumServer). */
package com.jalsaren.stubserver;

import static com.jalsaren.stubserver.ForumServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class NoticeApi {
	private final ForumServer s;

	NoticeApi(ForumServer s) {
		this.s = s;
		s.on("home/pmThread", p -> notices(p, "thread", "threadList"));
		s.on("home/pmSystem", p -> notices(p, "system", "systemList"));
		s.on("home/pmList", this::pmList);
		s.on("home/pmPrivate", this::pmPrivate);
	}

	/** A page of the user's notices of the type, newest first; reply notices carry the thread's fid and tid. */
	private JsonObject notices(Map<String, String> p, String type, String key) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonArray out = new JsonArray();
		for (JsonObject n : page(newest(s.notices, n -> str(n, "uid").equals(str(u, "uid")) && str(n, "type").equals(type)), p)) {
			JsonObject r = new JsonObject();
			r.addProperty("msg", str(n, "msg"));
			r.addProperty("dateline", str(n, "dateline"));
			if (type.equals("thread")) {
				r.addProperty("fid", str(n, "fid"));
				r.addProperty("tid", str(n, "tid"));
			}
			out.add(r);
		}
		JsonObject r = ok();
		r.add(key, out);
		return r;
	}

	/** A page of the user's conversations, each as its last message, the latest conversation first. */
	private JsonObject pmList(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		String uid = str(u, "uid");
		List<JsonObject> last = new ArrayList<>();
		List<String> plids = new ArrayList<>();
		for (JsonObject m : newest(s.pms, m -> str(m, "fromUid").equals(uid) || str(m, "toUid").equals(uid))) {
			if (!plids.contains(str(m, "plid"))) {
				plids.add(str(m, "plid"));
				last.add(m);
			}
		}
		JsonArray out = new JsonArray();
		for (JsonObject m : page(last, p)) {
			JsonObject r = row(m);
			JsonObject to = find(s.users, "uid", str(m, "toUid"));
			r.addProperty("plid", str(m, "plid"));
			r.addProperty("fromName", str(find(s.users, "uid", str(m, "fromUid")), "name"));
			r.addProperty("toUid", str(m, "toUid"));
			r.addProperty("toName", str(to, "name"));
			out.add(r);
		}
		JsonObject r = ok();
		r.add("pmList", out);
		return r;
	}

	/** Page 1 is the newest messages of the user's conversation plid, page 2 those before them...; each page oldest first. */
	private JsonObject pmPrivate(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		String uid = str(u, "uid");
		List<JsonObject> page = new ArrayList<>(page(newest(s.pms, m -> str(m, "plid").equals(param(p, "plid"))
				&& (str(m, "fromUid").equals(uid) || str(m, "toUid").equals(uid))), p));
		Collections.reverse(page);
		JsonArray out = new JsonArray();
		for (JsonObject m : page) {
			out.add(row(m));
		}
		JsonObject r = ok();
		r.add("privateList", out);
		return r;
	}

	/** A message as the app shows it: sender, avatar, text (as a one-item array) and time. */
	private JsonObject row(JsonObject m) {
		JsonObject r = new JsonObject();
		JsonArray msg = new JsonArray();
		msg.add(str(m, "msg"));
		r.addProperty("fromUid", str(m, "fromUid"));
		r.addProperty("fromAvatar", s.absolute(str(find(s.users, "uid", str(m, "fromUid")), "avatar")));
		r.add("msg", msg);
		r.addProperty("dateline", str(m, "dateline"));
		return r;
	}

	/** The objects of the array that pass, newest first (the later of two with one dateline first). */
	private static List<JsonObject> newest(JsonArray a, Predicate<JsonObject> keep) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : a) {
			if (keep.test(e.getAsJsonObject())) {
				out.add(e.getAsJsonObject());
			}
		}
		return newestFirst(out);
	}
}
