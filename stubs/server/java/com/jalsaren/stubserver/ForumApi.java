/* Forum content of the stand-in forum server (see ForumServer): sections and their threads. */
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
		out.sort((a, b) -> str(b, "dateline").compareTo(str(a, "dateline")));
		return out;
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
