package com.melrelix.motorsports.content;

import android.content.Context;

import fi.solnotec.content.Content;
import fi.solnotec.content.JsonContentManager;

import java.util.HashMap;

/**
 * Same per-URI memory cache as the gallery manager, except that request() also resolves relative
 * URIs and attaches parser keys.
 */
public class SubaruJSONContentManager extends JsonContentManager {
    // --- Constants -----------------------------------------------
    private final static String TAG = "SubaruJSONContentManager";

    // --- Members -------------------------------------------------
    private HashMap<String, SubaruJSONContent> mMemoryCache = new HashMap<String, SubaruJSONContent>();

    // --- Methods -------------------------------------------------
    /**
     * Create a new SubaruJSONContentManager.
     * @param context Application Context.
     * @param pathPrefix Path prefix of the local cache.
     */
    public SubaruJSONContentManager(Context context, String pathPrefix) {
        super(context, pathPrefix);
    }
    
    /**
     * Gets the specified Content if it exist in the HashMap. Doesn't start the request process.
     * @param uri URI identifying the content.
     * @return null if there's no such content in the hashmap, Content instance if there is.
     */
    @Override
    synchronized public Content getContent(String uri) {
        return mMemoryCache.get(uri);
    }
    
    /**
     * Creates a new Content.
     * @param uri URI identifying the content.
     * @param serverIndex Index of the download server the content will be from.
     * @return New Content.
     */
    @Override
    synchronized public Content createContent(String uri, int serverIndex) {
        SubaruJSONContent content = mMemoryCache.get(uri);
        
        if (content == null) {
            // If there's no content, create a new one
            content = new SubaruJSONContent(this, uri, mCache.getFileFromURI(uri));
            content.setDownloadServerIndex(serverIndex);
            mMemoryCache.put(uri, content);
        }
        
        return content;
    }
    
    /**
     * Request content from the server.
     * @param uri URI identifying the content.
     * @param keys JSON Parse keys.
     * @param listener Content update interface implementation.
     */
    synchronized public void request(String uri, Object keys, SubaruJSONContent.UpdateListener listener) {
        int serverIndex = -1;
        
        // If this doesn't start with an "http://" or "https://" prefix, prepend the first server uri
        if (!uri.startsWith("http://") && !uri.startsWith("https://") && mServerUris.size() > 0) {
            uri = mServerUris.get(0) + uri;
            serverIndex = 0;
        }
        
        // The content is created or fetched before the request, so it holds the keys before it can
        // realize. Each call replaces the keys of an existing entry.
        SubaruJSONContent content = (SubaruJSONContent)createContent(uri, serverIndex);
        content.setParserKeys(keys);
        super.requestContent(uri, listener);
    }
    
    /**
     * Release a content.
     * @param uri URI identifying the content.
     * @param listener Content update interface implementation.
     * @param content Content to release.
     */
    synchronized public void release(String uri, SubaruJSONContent.UpdateListener listener, SubaruJSONContent content) {
        super.releaseContent(uri, listener, content);
    }    
}
