/*
 * Creates and hands out JsonContent objects, keeping one instance per URI in the inherited memory
 * cache and backing each instance with a file from the inherited disk cache. request and release
 * only narrow the listener and content types of the base methods.
 */
package fi.solnotec.content;

import android.content.Context;

public class JsonContentManager extends ContentManager {
	private static final String TAG = "JsonContentManager";
		
	public JsonContentManager(Context ctx, String cache_dir_name) {
		super(ctx, cache_dir_name);
	}
	
	@Override
	protected synchronized Content createContent(String uri, int server_index) {
		// if content has been created and is in the cache, return it
		JsonContent c = (JsonContent)mMemoryCache.get(uri);
		// A cached instance comes back unchanged, so server_index is only set when the instance
		// for that URI is first created.
		if (c == null) {
			c = new JsonContent(this, uri, mCache.getFileFromURI(uri));
			c.mDownloadServerIndex = server_index;
			mMemoryCache.put(uri, c);
		}
		return c;
	}
	
	@Override	
	protected synchronized Content createContentNocache(String uri, int server_index) {
		// There is no cache file and nothing is stored in the memory cache, so each call yields a
		// separate instance.
		JsonContent c = new JsonContent(this, uri, null);
		c.mDownloadServerIndex = server_index;
		return c;
	}

	public synchronized void request(String uri, JsonContent.UpdateListener l) {
		super.requestContent(uri, l);
	}
	
	public synchronized void release(String uri, JsonContent.UpdateListener l, JsonContent content) {
		super.releaseContent(uri, l, content);
	}
	
}
