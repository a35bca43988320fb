/*
 * Stand-in written for this project, not the social SDK: the image attached to a share. It only
 * keeps what it is given.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final Context context;
	private final int resId;

	public UMImage(Context context, int resId) {
		this.context = context;
		this.resId = resId;
	}
}
