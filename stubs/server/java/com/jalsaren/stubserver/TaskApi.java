/* Missions of the stand-in forum server (see ForumServer). */
package com.jalsaren.stubserver;

import static com.jalsaren.stubserver.ForumServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A mission asks for `target` threads (kind "thread") or replies (kind "reply") posted since it was taken;
 * its progress is counted from the forum's threads, so a user sees it grow as they post.
 */
class TaskApi {
	/** One user's hold on a mission: status "doing", "done" or "failed", and the user's posts of its kind when taken. */
	private record Hold(String status, int before) {}

	private final ForumServer s;
	/** [{taskid, name, icon, taskPop, bonus, bonusName (a name of CREDITS), kind "thread" or "reply", target}] */
	private final JsonArray tasks;
	/** uid -> taskid -> hold; a mission the user has no hold on is "new" */
	private final Map<String, Map<String, Hold>> holds = new HashMap<>();

	TaskApi(ForumServer s) {
		this.s = s;
		tasks = s.seed.getAsJsonArray("tasks");
		s.on("task/list", this::list);
		s.on("task/detail", this::detail);
		s.on("task/apply", this::apply);
		s.on("task/del", this::del);
		s.on("task/draw", this::draw);
	}

	/** The missions in state taskType (new, doing, done, failed) for the user, all in one list. */
	private JsonObject list(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonArray out = new JsonArray();
		for (JsonElement e : tasks) {
			JsonObject t = e.getAsJsonObject();
			if (status(u, t).equals(param(p, "taskType"))) {
				JsonObject r = new JsonObject();
				for (String k : new String[] {"taskid", "name", "taskPop", "bonus", "bonusName"}) {
					r.addProperty(k, str(t, k));
				}
				r.addProperty("icon", s.absolute(str(t, "icon")));
				r.addProperty("csc", progress(u, t));
				out.add(r);
			}
		}
		JsonObject r = ok();
		r.add("tasklist", out);
		return r;
	}

	/** What the user may do with the mission now; a mission in hand also tells its progress. */
	private JsonObject detail(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject t = find(tasks, "taskid", param(p, "taskid"));
		if (t == null) {
			return fail(1, "任务不存在");
		}
		String status = status(u, t);
		int csc = progress(u, t);
		JsonObject r = ok();
		r.addProperty("taskPop", t.get("taskPop").getAsInt());
		r.addProperty("allowApply", status.equals("new") ? "1" : "0");
		r.addProperty("allowDel", status.equals("doing") ? "1" : "0");
		r.addProperty("allowReward", status.equals("doing") && csc == 100 ? "1" : "0");
		r.addProperty("taskMsg", "当前任务进度" + csc + "%");	// 6 characters, then the number: the app parses it
		return r;
	}

	private JsonObject apply(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject t = find(tasks, "taskid", param(p, "taskid"));
		if (t == null) {
			return fail(1, "任务不存在");
		}
		if (!status(u, t).equals("new")) {
			return fail(2, "您已接过该任务");
		}
		hold(u, t, "doing", posts(u, t));
		t.addProperty("taskPop", t.get("taskPop").getAsInt() + 1);
		return ok();
	}

	/** Abandons a mission in hand: it moves to the failed ones. */
	private JsonObject del(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject t = find(tasks, "taskid", param(p, "taskid"));
		if (t == null || !status(u, t).equals("doing")) {
			return fail(2, "您没有在做该任务");
		}
		hold(u, t, "failed", holds.get(str(u, "uid")).get(str(t, "taskid")).before());
		return ok();
	}

	/** Claims the bonus of a finished mission: credits it, records it and tells the user. */
	private JsonObject draw(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		JsonObject t = find(tasks, "taskid", param(p, "taskid"));
		if (t == null || !status(u, t).equals("doing")) {
			return fail(2, "您没有在做该任务");
		}
		if (progress(u, t) < 100) {
			return fail(3, "任务尚未完成，不能领取奖励");
		}
		hold(u, t, "done", holds.get(str(u, "uid")).get(str(t, "taskid")).before());
		String name = str(t, "bonusName");
		s.credit(u, Arrays.asList(CREDITS).indexOf(name), t.get("bonus").getAsInt(), "任务奖励：" + str(t, "name"));
		s.notice(str(u, "uid"), "您完成了任务“" + str(t, "name") + "”，获得" + str(t, "bonus") + name);
		return ok();
	}

	private String status(JsonObject u, JsonObject t) {
		Hold h = holds.getOrDefault(str(u, "uid"), Map.of()).get(str(t, "taskid"));
		return h == null ? "new" : h.status();
	}

	private void hold(JsonObject u, JsonObject t, String status, int before) {
		holds.computeIfAbsent(str(u, "uid"), k -> new HashMap<>()).put(str(t, "taskid"), new Hold(status, before));
	}

	/** 0-100: the user's threads or replies posted since taking the mission, of its target; 0 when not taken. */
	private int progress(JsonObject u, JsonObject t) {
		Hold h = holds.getOrDefault(str(u, "uid"), Map.of()).get(str(t, "taskid"));
		return h == null ? 0 : Math.min(100, (posts(u, t) - h.before()) * 100 / t.get("target").getAsInt());
	}

	/** The user's threads (a mission of kind "thread") or replies (else) so far. */
	private int posts(JsonObject u, JsonObject t) {
		String uid = str(u, "uid");
		int n = 0;
		for (JsonElement e : s.threads) {
			JsonObject th = e.getAsJsonObject();
			n += str(t, "kind").equals("thread") ? (str(th, "uid").equals(uid) ? 1 : 0)
					: all(th.getAsJsonArray("replies"), "uid", uid).size();
		}
		return n;
	}
}
