/* The user's own pages of the stand-in forum server (see ForumServer). */
package com.jalsaren.stubserver;

class HomeApi {
	private final ForumServer s;

	HomeApi(ForumServer s) {
		this.s = s;
	}
}
