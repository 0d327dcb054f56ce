package fi.solnotec.content;

import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content parsed as either a JSON object or a JSON array; it is ready when either is set.
 */
public class JsonContent extends Content {
	private static final String TAG = "JsonContent";
	
	protected JSONObject mJson = null;
	protected JSONArray mJsonArray = null;
	
	public interface UpdateListener {
		void onJsonDownloadProgress(JsonContent content, int downloaded_kb, int total_kb);
		boolean onJsonDownloadReady(JsonContent content);
		boolean onJsonReady(JsonContent content);
		boolean onJsonRetrievalError(JsonContent content);
		void onJsonDownloadRedirected(JsonContent content, String url);
	}

	public JsonContent(
			JsonContentManager manager, String uri, File cacheFile) {
		super(manager, uri, cacheFile);
		// Sent with requests so the server can answer in JSON.
		mRequestContentType = "application/json";
	}

	@Override
	public boolean isReady() {
		return mJson != null || mJsonArray != null;
	}
	
	public JSONObject getJsonObject() {
		return mJson;
	}
	
	public JSONArray getJsonArray() {
		return mJsonArray;
	}
	
	@Override
	protected boolean realize(byte[] data) {
		if (data != null && data.length > 0) {
			try {
				// The form is chosen only by the first byte. Leading whitespace or any other start
				// leaves both fields unset, and realize returns false.
				if (data[0] == '{') {
					// Decodes with the platform default charset, which is UTF-8 on Android.
					mJson = new JSONObject(new String(data));
				} else if (data[0] == '[') {
					mJsonArray = new JSONArray(new String(data));
				}
			} catch (JSONException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
			}
		}

		return mJson != null || mJsonArray != null;
	}
	
	@Override
	protected void unrealize() {
		mJson = null;
		mJsonArray = null;
		// Drops both parsed forms and requests a garbage collection to reclaim them sooner.
		System.gc();
	}

	@Override
	protected synchronized void notifyOnContentDownloadProgress(Object l, int downloaded_kb, int total_kb) {
		if (l instanceof UpdateListener) ((UpdateListener)l).onJsonDownloadProgress(JsonContent.this, downloaded_kb, total_kb);
	}
	@Override
	protected synchronized void notifyOnContentDownloadRedirected(Object l, String url) {
		if (l instanceof UpdateListener) ((UpdateListener)l).onJsonDownloadRedirected(JsonContent.this, url);
	}
	@Override
	protected synchronized boolean notifyOnContentDownloadReady(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onJsonDownloadReady(JsonContent.this);
		// A listener of another type gets true, as in the image and XML content.
		return true;
	}
	@Override
	protected synchronized boolean notifyOnContentReady(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onJsonReady(JsonContent.this);
		return true;
	}
	@Override
	protected synchronized boolean notifyOnContentRetrievalError(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onJsonRetrievalError(JsonContent.this);
		return true;
	}
}
