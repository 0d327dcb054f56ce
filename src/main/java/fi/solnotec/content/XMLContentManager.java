/*
 * Creates and hands out XMLContent objects, keeping one instance per URI in the inherited memory
 * cache and backing each instance with a file from the inherited disk cache. request and release
 * only narrow the listener and content types of the base methods.
 */
package fi.solnotec.content;

import android.content.Context;

public class XMLContentManager extends ContentManager {
	private static final String TAG = "XMLContentManager";
	
	public XMLContentManager(Context ctx, String cache_dir_name) {
		super(ctx, cache_dir_name);
	}
	
	@Override
	protected synchronized Content createContent(String uri, int server_index) {
		// if content has been created and is in the cache, return it
		XMLContent c = (XMLContent)mMemoryCache.get(uri);
		// A cached instance comes back unchanged, so server_index is only set when the instance
		// for that URI is first created.
		if (c == null) {
			c = new XMLContent(this, uri, mCache.getFileFromURI(uri));
			c.mDownloadServerIndex = server_index;
			mMemoryCache.put(uri, c);
		}
		return c;
	}
	
	@Override	
	protected synchronized Content createContentNocache(String uri, int server_index) {
		// There is no cache file and no memory-cache entry, so each call yields a separate
		// instance.
		XMLContent c = new XMLContent(this, uri, null);
		c.mDownloadServerIndex = server_index;
		return c;
	}

	public synchronized void request(String uri, XMLContent.UpdateListener l) {
		super.requestContent(uri, l);
	}
	
	public synchronized void release(String uri, XMLContent.UpdateListener l, XMLContent content) {
		super.releaseContent(uri, l, content);
	}
}
