/*
 * Helpers that read JSONObject fields with fallbacks. Longs are written as strings and read back
 * by parsing strings, so putJSONLong and parseLong round-trip.
 */
package fi.solnotec.content;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONUtil {
	private static final String TAG = "JSONUtil";

	public static void putJSONLong(JSONObject obj, String name, Long value) throws JSONException {
		// A null value leaves the field absent rather than writing JSON null.
		if (value != null) {
			obj.put(name, value.toString());
		}
	}
		
	public static Long parseLong(JSONObject obj, String name, Long fallback_value) throws JSONException {
		Long l = fallback_value;
		// isNull is true for a missing key as well as for JSON null, so both give the fallback. A
		// malformed number is logged and also gives the fallback.
		if (!obj.isNull(name)) {
			try {
				l = Long.parseLong(obj.getString(name));
			} catch (NumberFormatException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return l;
	}

	public static Float parseFloat(JSONObject obj, String name, float fallback_value) throws JSONException {
		Float f = fallback_value;
		if (obj.has(name) && !obj.isNull(name)) {
			String str = parseString(obj, name, "");
			// An empty string counts as missing, so "7.5" gives 7.5f and "" gives the fallback.
			if (str.length() > 0) {
				try {
					f = Float.parseFloat(str);
				} catch (NumberFormatException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
		}
		return f;
	}
	
	public static String parseString(JSONObject obj, String name, String fallback_value) throws JSONException {
		String value = fallback_value;
		if (!obj.isNull(name)) {
			value = obj.getString(name);
		}
		return value;
	}
	
	
}
