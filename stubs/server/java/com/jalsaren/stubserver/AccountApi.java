/* Accounts of the stand-in forum server (see ForumServer): registering, logging in and out, passwords, the app version. */
package com.jalsaren.stubserver;

import static com.jalsaren.stubserver.ForumServer.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;

class AccountApi {
	private final ForumServer s;
	/** the latest version of the app, seeded from "version" */
	private final String version;

	AccountApi(ForumServer s) {
		this.s = s;
		version = s.seed.get("version").getAsString();
		s.on("login", this::login);
		s.on("login/reg", this::reg);
		s.on("login/qqLogin", this::qqLogin);
		s.on("login/changePwd", this::changePwd);
		s.on("login/loginout", this::loginout);
		s.on("ver", this::ver);
	}

	private JsonObject login(Map<String, String> p) {
		JsonObject u = find(s.users, "name", param(p, "uname"));
		if (u == null || !str(u, "passwd").equals(param(p, "passwd"))) {
			return fail(1, "用户名或密码错误");
		}
		return session(u);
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

	/** Logs in the account bound to the QQ openid; an unbound openid is told to register. */
	private JsonObject qqLogin(Map<String, String> p) {
		String openid = param(p, "openid");
		JsonObject u = openid.isEmpty() ? null : find(s.users, "openid", openid);
		return u == null ? fail(3, "该QQ尚未绑定账号，请注册") : session(u);
	}

	/** Checks the old password, stores the new one and swaps the token for a new one. */
	private JsonObject changePwd(Map<String, String> p) {
		JsonObject u = s.user(p);
		if (u == null) {
			return notLoggedIn();
		}
		if (!str(u, "passwd").equals(param(p, "oldpw"))) {
			return fail(2, "旧密码错误");
		}
		if (param(p, "newpw").isEmpty()) {
			return fail(1, "新密码不能为空");
		}
		u.addProperty("passwd", param(p, "newpw"));
		s.tokens.remove(param(p, "token"));
		return session(u);
	}

	private JsonObject loginout(Map<String, String> p) {
		if (s.user(p) == null) {
			return notLoggedIn();
		}
		s.tokens.remove(param(p, "token"));
		return ok();
	}

	private JsonObject ver(Map<String, String> p) {
		JsonObject r = ok();
		r.addProperty("ver", version);
		return r;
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
