/*
 * Rounds the float pixel value of AppUtils.dpToPx to the nearest int.
 */
package com.jalsaren.banma.util;

import android.content.Context;

public class ScreenSizeTool {
	public static int convertDpToPixels(float dp, Context context) {
		return Math.round(AppUtils.dpToPx(context, dp));
	}
}
