/*
 * Concatenates two JSON arrays into a new one, leaving both inputs unchanged.
 */
package com.jalsaren.banma.util;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayUtil {
	/** 返回 first 的元素接上 second 的元素 */
	public static JSONArray joinJSONArray(JSONArray first, JSONArray second) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONArray array : new JSONArray[] { first, second }) {
			// A null array is skipped, so joining null with [a, b] gives [a, b].
			for (int i = 0; array != null && i < array.length(); i++) {
				result.put(array.get(i));
			}
		}
		return result;
	}
}
