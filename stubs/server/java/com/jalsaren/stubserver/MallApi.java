/* Reviews and the gift mall of the stand-in forum server (see ForumServer). */
package com.jalsaren.stubserver;

class MallApi {
	private final ForumServer s;

	MallApi(ForumServer s) {
		this.s = s;
	}
}
