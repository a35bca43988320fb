/*
 * Static helpers: a per-device token built as an MD5 name-based UUID of the build fingerprint and
 * model, and a dp-to-pixel conversion.
 */
package com.jalsaren.banma.util;

import java.util.UUID;

import android.content.Context;
import android.os.Build;

public class AppUtils {
	/** 设备标识，由设备信息算出，同一设备不变 */
	private static final String TOKEN_ID = UUID.nameUUIDFromBytes(
			(Build.FINGERPRINT + Build.MODEL).getBytes()).toString();

	public static String getTokenID() {
		return TOKEN_ID;
	}

	public static float dpToPx(Context context, float dp) {
		// For example, 10 dp at density 2.0 gives 20 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
