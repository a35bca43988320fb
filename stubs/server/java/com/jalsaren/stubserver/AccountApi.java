/* Accounts of the stand-in forum server (see ForumServer): registering, logging in and out, passwords, the app version. */
package com.jalsaren.stubserver;

import static com.jalsaren.stubserver.ForumServer.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;

class AccountApi {
	private final ForumServer s;

	AccountApi(ForumServer s) {
		this.s = s;
		s.on("login/reg", this::reg);
	}

	private JsonObject reg(Map<String, String> p) {
		String name = param(p, "uname");
		if (name.isEmpty() || param(p, "passwd").isEmpty()) {
			return fail(1, "用户名和密码不能为空");
		}
		if (find(s.users, "name", name) != null) {
			return fail(2, "用户名已被注册");
		}
		JsonObject u = new JsonObject();
		u.addProperty("uid", nextId(s.users, "uid"));
		u.addProperty("name", name);
		u.addProperty("passwd", param(p, "passwd"));
		u.addProperty("groupid", "10");	// 新手
		u.addProperty("isadmin", "0");
		u.addProperty("avatar", "files/avatar.png");
		u.addProperty("sightml", "");
		u.add("credits", JsonParser.parseString("[0, 0, 0, 0, 0, 0, 0]"));
		if (!param(p, "openid").isEmpty()) {
			u.addProperty("openid", param(p, "openid"));
		}
		s.users.add(u);
		return session(u);
	}

	/** The login answer for the user, with a new token. */
	private JsonObject session(JsonObject u) {
		String token = UUID.randomUUID().toString();
		s.tokens.put(token, str(u, "uid"));
		JsonObject r = ok();
		for (String k : new String[] {"uid", "name", "isadmin", "groupid"}) {
			r.addProperty(k, str(u, k));
		}
		r.addProperty("token", token);
		return r;
	}
}
