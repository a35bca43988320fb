/* Notices and private messages of the stand-in forum server (see ForumServer). */
package com.jalsaren.stubserver;

class NoticeApi {
	private final ForumServer s;

	NoticeApi(ForumServer s) {
		this.s = s;
	}
}
