/* Missions of the stand-in forum server (see ForumServer). */
package com.jalsaren.stubserver;

class TaskApi {
	private final ForumServer s;

	TaskApi(ForumServer s) {
		this.s = s;
	}
}
