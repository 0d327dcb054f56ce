package com.melrelix.motorsports.content.parser.json;

import android.content.Context;

import com.melrelix.motorsports.content.parser.ContentParser;

import fi.solnotec.log.Logger;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * The base class to parse JSON content.<br/> 
 * Provides helpers to look up values from a JSON object:<br/>
 * {@link #getValueForField(Class, String, JSONObject)}<br/>
 * {@link #getValueForKey(String, JSONObject)}<br/>
 */
public abstract class JSONParser extends ContentParser {
	
	// Holds the tag for JSONParser class
	private static final String TAG = "JSONParser";
	
	// Separator between nested key levels
	protected static final Character BRANCH_CHAR = '.';
  protected static final String JSON_MIME = "application/json";  
  protected static final String CHAR_SET = "UTF-8";  
	
	/**
	 * Constructor calls ContentParser(c)
	 * @param c
	 */
	public JSONParser(Context c) {
		super(c);
	}
	
	/**
	 * Returns the value for the key held in the given static field of keyClass
	 * @param keyClass
	 * @param fieldKey
	 * @param jsonObj
	 * @return
	 */
	protected Object getValueForField(Class<?> keyClass, String fieldKey, JSONObject jsonObj) {
		Object result = null;
		try {
			// Only fields declared directly in keyClass are found, not inherited ones. get(null)
			// requires a static field.
			Field f = keyClass.getDeclaredField(fieldKey);
			Object fieldValue = f.get(null);
			// The field's value becomes the key and may be a dotted path.
			String key = fieldValue.toString();
			result = getValueForKey(key, jsonObj);
		} catch (Exception e) {
		  Logger.logE(TAG, "Error in parsing value for field " + fieldKey, e);
		}
		return result;
	}
	
	/**
	 * Looks up a value by key; dots in the key walk into nested objects
	 * @param key
	 * @param jsonObj
	 * @return the value for the key, or null if not found
	 */
	protected Object getValueForKey(String key, JSONObject jsonObj) {
		Object result = null;
		try {
			// The key is split at the first dot: "a.b.c" looks up "a", then recurses with "b.c".
			int semiMark = key.indexOf(BRANCH_CHAR);
			if (semiMark>=0) {
				String subKey = key.substring(0, semiMark);
				// A missing branch, or one that is not an object, yields null instead of an error.
				JSONObject subNode = jsonObj.optJSONObject(subKey);
				if (subNode!=null) {
					result = getValueForKey(key.substring(semiMark+1), subNode);
				}
			} else {
				// Null for an absent key. An explicit JSON null comes back as JSONObject.NULL.
				result = jsonObj.opt(key);
			}
		} catch (Exception e) {
      // A null key or a null jsonObj also ends here and returns null.
      Logger.logE(TAG, "Error in parsing value for key " + key, e);
		}
		return result;
	}
}
