/*
 * Returns the unrounded float from AppUtils.dpToPx.
 */
package com.jalsaren.banma.util;

import android.content.Context;

public class UIUtils {
	public static float dip2px(Context context, float dp) {
		return AppUtils.dpToPx(context, dp);
	}
}
