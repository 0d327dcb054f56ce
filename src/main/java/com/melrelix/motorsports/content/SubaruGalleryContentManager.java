package com.melrelix.motorsports.content;

import android.content.Context;

import fi.solnotec.content.Content;
import fi.solnotec.content.XMLContentManager;

import java.util.HashMap;

/**
 * Keeps one SubaruGalleryContent per URI in memory. Nothing in this class removes entries, so
 * repeated requests for a URI share the same instance.
 */
public class SubaruGalleryContentManager extends XMLContentManager {
    // --- Constants -----------------------------------------------
    private final static String TAG = "GalleryContentManager";
    
    // --- Members -------------------------------------------------
    private HashMap<String, SubaruGalleryContent> mMemoryCache = new HashMap<String, SubaruGalleryContent>();

    // --- Methods -------------------------------------------------
    /**
     * Create a new SubaruGalleryContentManager.
     * @param context Application Context.
     * @param pathPrefix Path prefix of the local cache.
     */
    public SubaruGalleryContentManager(Context context, String pathPrefix) {
        super(context, pathPrefix);
    }
    
    /**
     * Gets the specified Content if it exist in the HashMap. Doesn't start the request process.
     * @param uri URI identifying the content.
     * @return null if there's no such content in the hashmap, Content instance if there is.
     */
    @Override
    synchronized public Content getContent(String uri) {
        // This is a lookup only. It returns null for an unknown URI and never creates content.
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
        SubaruGalleryContent content = mMemoryCache.get(uri);
        
        // An existing entry is returned as it is, so serverIndex takes effect only when a URI is
        // first created.
        if (content == null) {
            // If there's no content, create a new one
            content = new SubaruGalleryContent(this, uri, mCache.getFileFromURI(uri));
            content.setDownloadServerIndex(serverIndex);
            mMemoryCache.put(uri, content);
        }
        
        return content;
    }
    
    /**
     * Request content from the server.
     * @param uri URI identifying the content.
     * @param listener Content update interface implementation.
     */
    synchronized public void request(String uri, SubaruGalleryContent.UpdateListener listener) {
        super.requestContent(uri, listener);
    }
    
    /**
     * Release a content.
     * @param uri URI identifying the content.
     * @param listener Content update interface implementation.
     * @param content Content to release.
     */
    synchronized public void release(String uri, SubaruGalleryContent.UpdateListener listener, SubaruGalleryContent content) {
        super.releaseContent(uri, listener, content);
    }    

}
