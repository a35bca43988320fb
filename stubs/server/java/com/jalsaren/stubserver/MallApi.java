/* Reviews and the gift mall of the stand-in forum server (see ForumServer). */
package com.jalsaren.stubserver;

import static com.jalsaren.stubserver.ForumServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

class MallApi {
	private final ForumServer s;
	/** reviews: [{aid, fid, tid (its comment thread), typeid, title, gameName, catename, operators (may be null),
	 *   score, icon, downloadUrl ("" = none), dateline}] */
	private final JsonArray articles;
	/** [{mallId, salesID, title, gameName, icon, salesMode, curCoin (斑马币), totalNumber, effectTime, exclusive,
	 *   isTao, mallDesc (HTML), recommend:[mallId], codes:[unclaimed code], claimed:[{uid, card, dateline}] (seed only)}] */
	private final JsonArray gifts;
	/** claimed codes, oldest first: [{uid, mallId, card, dateline}] */
	private final JsonArray box = new JsonArray();
	private final Random random = new Random();

	MallApi(ForumServer s) {
		this.s = s;
		articles = s.seed.getAsJsonArray("articles");
		gifts = s.seed.getAsJsonArray("gifts");
		for (JsonElement e : articles) {	// a review's comments go to its own thread, in a forum not listed
			JsonObject a = e.getAsJsonObject();
			if (find(s.threads, "tid", str(a, "tid")) == null) {
				JsonObject t = JsonParser.parseString("{uid: '0', message: '', views: 0, attachment: [], replies: []}").getAsJsonObject();
				for (String k : new String[] {"tid", "fid", "typeid", "dateline"}) {
					t.addProperty(k, str(a, k));
				}
				t.addProperty("subject", str(a, "title"));
				s.threads.add(t);
			}
		}
		for (JsonElement e : gifts) {
			JsonObject g = e.getAsJsonObject();
			for (JsonElement c : g.getAsJsonArray("claimed")) {
				JsonObject b = c.getAsJsonObject().deepCopy();
				b.addProperty("mallId", str(g, "mallId"));
				box.add(b);
			}
		}
		s.on("news/top", this::top);
		s.on("mall/list", this::list);
		s.on("mall/detail", this::detail);
		s.on("mall/sales", this::sales);
		s.on("home/myBox", this::myBox);
	}

	/** A page of the reviews: flag "ZR" best score first, else ("ZX") newest first. */
	private JsonObject top(Map<String, String> p) {
		List<JsonObject> list = new ArrayList<>();
		articles.forEach(e -> list.add(e.getAsJsonObject()));
		list.sort("ZR".equals(param(p, "flag"))
				? Comparator.comparingDouble((JsonObject a) -> -a.get("score").getAsDouble())
				: (a, b) -> str(b, "dateline").compareTo(str(a, "dateline")));
		JsonArray out = new JsonArray();
		for (JsonObject a : page(list, p)) {
			JsonObject r = a.deepCopy();
			r.remove("dateline");
			r.addProperty("icon", s.absolute(str(a, "icon")));
			r.addProperty("downloadUrl", s.absolute(str(a, "downloadUrl")));
			out.add(r);
		}
		JsonObject r = ok();
		r.add("dataList", out);
		return r;
	}

	/** A page of the gifts whose title holds sname ("" = all). */
	private JsonObject list(Map<String, String> p) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : gifts) {
			if (str(e.getAsJsonObject(), "title").contains(param(p, "sname"))) {
				list.add(e.getAsJsonObject());
			}
		}
		JsonArray out = new JsonArray();
		for (JsonObject g : page(list, p)) {
			JsonObject r = new JsonObject();
			r.addProperty("mallId", str(g, "mallId"));
			fill(r, g);
			out.add(r);
		}
		JsonObject r = ok();
		r.add("malllist", out);
		return r;
	}

	/** The gift with its claim history (newest first) and the gifts it recommends. */
	private JsonObject detail(Map<String, String> p) {
		JsonObject g = find(gifts, "mallId", param(p, "mallId"));
		if (g == null) {
			return fail(1, "礼包不存在");
		}
		JsonObject r = ok();
		r.addProperty("salesID", str(g, "salesID"));
		r.addProperty("isTao", str(g, "isTao"));
		fill(r, g);
		JsonArray his = new JsonArray();
		for (JsonObject b : newestFirst(all(box, "mallId", str(g, "mallId")))) {
			JsonObject h = new JsonObject();
			h.addProperty("username", str(find(s.users, "uid", str(b, "uid")), "name"));
			h.addProperty("scheduling", str(b, "dateline"));
			h.addProperty("coinNumber", str(g, "curCoin"));
			his.add(h);
		}
		r.add("passSales", his);
		r.addProperty("mallDesc", str(g, "mallDesc"));
		JsonArray rec = new JsonArray();
		for (JsonElement id : g.getAsJsonArray("recommend")) {
			JsonObject o = new JsonObject();
			o.addProperty("title", str(find(gifts, "mallId", id.getAsString()), "title"));
			o.addProperty("mallID", id.getAsString());
			rec.add(o);
		}
		r.add("recommentMall", rec);
		return r;
	}

	/**
	 * With salesId (领取): hands the user the next unclaimed code of the gift for its price, once per user.
	 * Without (淘号): hands out, free, one of the codes already claimed. The code is the msg.
	 */
	private JsonObject sales(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject g = find(gifts, "mallId", param(p, "mallId"));
		if (g == null) {
			return fail(1, "礼包不存在");
		}
		List<JsonObject> claimed = all(box, "mallId", str(g, "mallId"));
		if (!p.containsKey("salesId")) {
			if (!"1".equals(str(g, "isTao")) || claimed.isEmpty()) {
				return fail(2, "暂无可淘的号");
			}
			return code(str(claimed.get(random.nextInt(claimed.size())), "card"));
		}
		if (!param(p, "salesId").equals(str(g, "salesID"))) {
			return fail(1, "礼包不存在");
		}
		for (JsonObject b : claimed) {
			if (str(b, "uid").equals(str(u, "uid"))) {
				return fail(3, "您已领取过该礼包");
			}
		}
		JsonArray codes = g.getAsJsonArray("codes");
		if (codes.isEmpty()) {
			return fail(2, "礼包已领完");
		}
		int price = g.get("curCoin").getAsInt();
		if (price > u.getAsJsonArray("credits").get(2).getAsInt()) {
			return fail(5, "斑马币不足");
		}
		String card = codes.remove(0).getAsString();
		JsonObject b = new JsonObject();
		b.addProperty("uid", str(u, "uid"));
		b.addProperty("mallId", str(g, "mallId"));
		b.addProperty("card", card);
		b.addProperty("dateline", now());
		box.add(b);
		if (price > 0) {
			s.credit(u, 2, -price, "领取礼包" + str(g, "title"));
		}
		s.notice(str(u, "uid"), "您领取了礼包" + str(g, "title") + "，卡号：" + card);
		return code(card);
	}

	/** The user's claimed codes, newest first, with the user's name, group and coins. */
	private JsonObject myBox(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonArray list = new JsonArray();
		for (JsonObject b : newestFirst(all(box, "uid", str(u, "uid")))) {
			JsonObject g = find(gifts, "mallId", str(b, "mallId"));
			JsonObject o = new JsonObject();
			o.addProperty("dateline", str(b, "dateline"));
			o.addProperty("gameName", str(g, "gameName"));
			o.addProperty("commodityName", str(g, "title"));
			o.addProperty("card", str(b, "card"));
			list.add(o);
		}
		JsonObject r = ok();
		r.add("boxList", list);
		r.addProperty("avatar", s.absolute(str(u, "avatar")));
		r.addProperty("userName", str(u, "name"));
		r.addProperty("userGroup", str(s.group(u), "title"));
		JsonArray c = u.getAsJsonArray("credits");
		r.addProperty("banmaB", c.get(2).getAsString());
		r.addProperty("banmaX", c.get(4).getAsString());
		return r;
	}

	/** Box items (kept oldest first) the other way round. */
	private static List<JsonObject> newestFirst(List<JsonObject> items) {
		Collections.reverse(items);
		return items;
	}

	/** A successful sale: the code is the msg the app shows. */
	private static JsonObject code(String card) {
		JsonObject r = ok();
		r.addProperty("msg", card);
		return r;
	}

	/** The keys a gift row and the detail share; the free count is the codes left. */
	private void fill(JsonObject r, JsonObject g) {
		int free = g.getAsJsonArray("codes").size();
		r.addProperty("title", str(g, "title"));
		r.addProperty("icon", s.absolute(str(g, "icon")));
		r.addProperty("salesStatus", free > 0 ? "领取中" : "已领完");
		r.addProperty("salesMode", str(g, "salesMode"));
		r.addProperty("curCoin", str(g, "curCoin"));
		r.addProperty("coinName", CREDITS[2]);
		r.addProperty("freeNumber", String.valueOf(free));
		r.addProperty("totalNumber", str(g, "totalNumber"));
		r.addProperty("effectTime", str(g, "effectTime"));
		r.addProperty("exclusive", str(g, "exclusive"));
	}
}
