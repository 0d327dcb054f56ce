/*
 * Contract for objects that load their state from a JSONObject and write it back out.
 */
package fi.solnotec.content;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONObjectSerializable {
	public void parseJSON(JSONObject obj) throws JSONException;
	public JSONObject serializeJSON() throws JSONException;
}
