/* Forum content of the stand-in forum server (see ForumServer): sections, threads and replies, messages, favourites. */
package com.jalsaren.stubserver;

import static com.jalsaren.stubserver.ForumServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ForumApi {
	private final ForumServer s;

	ForumApi(ForumServer s) {
		this.s = s;
		s.on("getForum", this::getForum);
		s.on("getThreads", this::getThreads);
		s.on("getThreads/recomment", this::recomment);
		s.on("forum/newThread", this::newThread);
		s.on("forum/replay", this::replay);
		s.on("home/sendPm", this::sendPm);
		s.on("home/addFavorite", this::addFavorite);
	}

	/** gid is not used: every group sees every forum. */
	private JsonObject getForum(Map<String, String> p) {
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
			o.addProperty("icon", s.absolute(str(f, "icon")));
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
	private JsonObject getThreads(Map<String, String> p) {
		JsonObject forum = find(s.forums, "fid", param(p, "fid"));
		if (forum == null) {
			return fail(1, "版块不存在");
		}
		List<JsonObject> list = threadsOf(str(forum, "fid"));
		JsonArray out = new JsonArray();
		for (JsonObject t : page(list, p)) {
			out.add(threadRow(t));
		}
		JsonObject r = ok();
		r.add("threadlist", out);
		r.add("threadtypes", forum.getAsJsonArray("types").deepCopy());
		return r;
	}

	/** The recommended threads of every forum, newest first; gid is not used. */
	private JsonObject recomment(Map<String, String> p) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : s.threads) {
			if (e.getAsJsonObject().has("recommend") && e.getAsJsonObject().get("recommend").getAsBoolean()) {
				list.add(e.getAsJsonObject());
			}
		}
		JsonArray out = new JsonArray();
		for (JsonObject t : newestFirst(list)) {
			out.add(threadRow(t));
		}
		JsonObject r = ok();
		r.add("threadlist", out);
		return r;
	}

	/** A new thread of the user in forum fid, with the uploaded images ("pics"); +20 斑马币, as the app's toast says. */
	private JsonObject newThread(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		if (find(s.forums, "fid", param(p, "fid")) == null) {
			return fail(1, "版块不存在");
		}
		if (param(p, "title").trim().isEmpty() || param(p, "content").trim().isEmpty()) {
			return fail(2, "标题和内容不能为空");
		}
		JsonObject t = new JsonObject();
		t.addProperty("tid", nextId(s.threads, "tid"));
		t.addProperty("fid", param(p, "fid"));
		t.addProperty("typeid", param(p, "typeid").isEmpty() ? "0" : param(p, "typeid"));
		t.addProperty("uid", str(u, "uid"));
		t.addProperty("subject", param(p, "title"));
		t.addProperty("message", param(p, "content"));
		t.addProperty("dateline", now());
		t.addProperty("views", 0);
		t.addProperty("recommend", false);
		t.add("attachment", images(p));
		t.add("replies", new JsonArray());
		s.threads.add(t);
		s.credit(u, 2, 20, "发表主题");
		JsonObject r = ok();
		r.addProperty("tid", str(t, "tid"));
		return r;
	}

	/**
	 * A reply of the user to thread tid (its fid is the thread's), or to its reply rid, with the uploaded images;
	 * the thread's author and the replied reply's author get a notice (not the replier); the replier gets 2 斑马币.
	 */
	private JsonObject replay(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject t = find(s.threads, "tid", param(p, "tid"));
		if (t == null) {
			return fail(1, "主题不存在");
		}
		if (param(p, "message").trim().isEmpty()) {
			return fail(2, "回复内容不能为空");
		}
		JsonArray replies = t.getAsJsonArray("replies");
		String rid = param(p, "rid").isEmpty() ? "0" : param(p, "rid");
		JsonObject replied = find(replies, "pid", rid);
		JsonArray all = new JsonArray();
		for (JsonElement e : s.threads) {
			all.addAll(e.getAsJsonObject().getAsJsonArray("replies"));
		}
		JsonObject re = new JsonObject();
		re.addProperty("pid", nextId(all, "pid"));
		re.addProperty("uid", str(u, "uid"));
		re.addProperty("message", param(p, "message"));
		re.addProperty("dateline", now());
		re.add("attachment", images(p));
		re.addProperty("rid", replied == null ? "0" : rid);
		replies.add(re);
		s.credit(u, 2, 2, "发表回复");
		String name = str(u, "name");
		replyNotice(str(t, "uid"), u, t, name + " 回复了您的帖子 " + str(t, "subject") + "：" + param(p, "message"));
		if (replied != null && !str(replied, "uid").equals(str(t, "uid"))) {
			replyNotice(str(replied, "uid"), u, t, name + " 回复了您在 " + str(t, "subject") + " 的评论：" + param(p, "message"));
		}
		JsonObject r = ok();
		r.addProperty("pid", str(re, "pid"));
		return r;
	}

	/** A message of the user to toUid, in their conversation. */
	private JsonObject sendPm(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		if (find(s.users, "uid", param(p, "toUid")) == null) {
			return fail(1, "用户不存在");
		}
		if (param(p, "message").isEmpty()) {
			return fail(2, "消息不能为空");
		}
		JsonObject m = new JsonObject();
		m.addProperty("plid", s.plid(str(u, "uid"), param(p, "toUid")));
		m.addProperty("fromUid", str(u, "uid"));
		m.addProperty("toUid", param(p, "toUid"));
		m.addProperty("msg", param(p, "message"));
		m.addProperty("dateline", now());
		s.pms.add(m);
		return ok();
	}

	/** Adds a thread (tid), article (aid) or forum (fid) to the user's favourites, once. */
	private JsonObject addFavorite(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		String id = param(p, "id");
		String idtype = param(p, "idtype");
		if (id.isEmpty() || !List.of("tid", "aid", "fid").contains(idtype)) {
			return fail(1, "收藏失败");
		}
		for (JsonObject f : all(s.favorites, "uid", str(u, "uid"))) {
			if (str(f, "id").equals(id) && str(f, "idtype").equals(idtype)) {
				return fail(2, "您已收藏过了");
			}
		}
		JsonObject f = new JsonObject();
		f.addProperty("favid", nextId(s.favorites, "favid"));
		f.addProperty("uid", str(u, "uid"));
		f.addProperty("id", id);
		f.addProperty("idtype", idtype);
		JsonObject t = idtype.equals("tid") ? find(s.threads, "tid", id) : null;
		f.addProperty("title", param(p, "title").isEmpty() && t != null ? str(t, "subject") : param(p, "title"));	// a page without a title
		f.addProperty("dateline", now());
		s.favorites.add(f);
		return ok();
	}

	/** The uploaded images of the request: its "pics" paths. */
	private static JsonArray images(Map<String, String> p) {
		JsonArray a = new JsonArray();
		for (String path : param(p, "pics").split("\n")) {
			if (!path.isEmpty()) {
				a.add(path);
			}
		}
		return a;
	}

	/** A notice to uid of a reply by the user in the thread, unless uid is the user. */
	private void replyNotice(String uid, JsonObject u, JsonObject t, String msg) {
		if (uid.equals(str(u, "uid"))) {
			return;
		}
		JsonObject n = new JsonObject();
		n.addProperty("uid", uid);
		n.addProperty("type", "thread");
		n.addProperty("msg", msg);
		n.addProperty("fid", str(t, "fid"));
		n.addProperty("tid", str(t, "tid"));
		n.addProperty("dateline", now());
		s.notices.add(n);
	}

	/** The forums under parent fid ("" = "0", the top level). */
	private List<JsonObject> children(String parent) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : s.forums) {
			if (str(e.getAsJsonObject(), "parent").equals(parent.isEmpty() ? "0" : parent)) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** The forum's threads, newest first. */
	private List<JsonObject> threadsOf(String fid) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : s.threads) {
			if (str(e.getAsJsonObject(), "fid").equals(fid)) {
				out.add(e.getAsJsonObject());
			}
		}
		return newestFirst(out);
	}

	/** A thread as a list row: author, counts, excerpt, image URLs and the first 3 replies. */
	private JsonObject threadRow(JsonObject t) {
		JsonObject author = find(s.users, "uid", str(t, "uid"));
		JsonObject r = new JsonObject();
		for (String k : new String[] {"fid", "tid", "subject", "dateline", "views"}) {
			r.addProperty(k, str(t, k));
		}
		r.addProperty("authorpic", s.absolute(str(author, "avatar")));
		r.addProperty("groupIcon", s.absolute(str(s.group(author), "icon")));
		r.addProperty("author", str(author, "name"));
		JsonArray replies = t.getAsJsonArray("replies");
		r.addProperty("replies", String.valueOf(replies.size()));
		String msg = str(t, "message");
		r.addProperty("tidcontent", msg.length() > 100 ? msg.substring(0, 100) : msg);
		JsonArray att = new JsonArray();
		for (JsonElement e : t.getAsJsonArray("attachment")) {
			att.add(s.absolute(e.getAsString()));
		}
		r.add("attachment", att);
		JsonArray top = new JsonArray();
		for (int i = 0; i < Math.min(3, replies.size()); i++) {
			JsonObject re = replies.get(i).getAsJsonObject();
			JsonObject u = find(s.users, "uid", str(re, "uid"));
			JsonObject o = new JsonObject();
			o.addProperty("authorpic", s.absolute(str(u, "avatar")));
			o.addProperty("author", str(u, "name"));
			o.addProperty("message", str(re, "message"));
			top.add(o);
		}
		r.add("repliestop", top);
		return r;
	}
}
