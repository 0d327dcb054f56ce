package com.melrelix.motorsports.content;

import com.melrelix.motorsports.SubaruApplication;
import com.melrelix.motorsports.content.subaru.SubaruGallery;
import com.melrelix.motorsports.content.subaru.SubaruGalleryXMLParser;

import fi.solnotec.content.XMLContent;
import fi.solnotec.log.Logger;

import java.io.File;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Wraps one gallery XML document. The content counts as ready only after realize() has turned the
 * XML into a SubaruGallery.
 */
public class SubaruGalleryContent extends XMLContent {
    // --- Constants -----------------------------------------------
    private final static String TAG = "GalleryContent";
    
    // --- Members -------------------------------------------------
   private SubaruGallery mGallery = null;

    // --- Methoods ------------------------------------------------
    /**
     * Create a new SubaruGalleryContent.
     * @param manager Manager handling the content.
     * @param uri URI identifying the content.
     * @param cache Local cache of the XML.
     */
    public SubaruGalleryContent(SubaruGalleryContentManager manager, String uri, File cache) {
        super(manager, uri, cache);
    }
    
    /**
     * @return Parsed gallery.
     */
    public SubaruGallery getGallery() {
        return mGallery;
    }
    
    /**
     * Check if the parsed gallery is available through the getGallery() call.
     * @see getGallery().
     * @return true if the parsed gallery is available, false if not.
     */
    @Override
    public boolean isReady() {
        // Readiness follows the parse result, not the download. A fetched document that yields no
        // gallery still reports false.
        return mGallery != null;
    }

    /**
     * Parse the XML content into a gallery.
     * @param buffer Content data returned by the server.
     */
    @Override
    protected boolean realize(byte[] buffer) {
        boolean realized = true;
        
        // Delegate some of the work to super class
        realized = super.realize(buffer);

        // If the base class fails to realize, the gallery parser never runs and the method returns
        // false.
        if (realized) {
            // Use parser for the special xml format
            Element root = getDocument().getDocumentElement();
            // The parser always uses Locale.US, whatever the device locale is.
            SubaruGalleryXMLParser gp = new SubaruGalleryXMLParser(SubaruApplication.getInstance().getApplicationContext(), Locale.US);
            SubaruGallery [] galleries = gp.parseGalleriesXML(root, gp);
            // Only the first gallery is kept, and any extra ones are logged and dropped. A null or
            // empty list leaves mGallery as it was.
            if (galleries != null && galleries.length > 0)   {
                mGallery = galleries[0];
                if (galleries.length > 1)   {
                    Logger.logW(TAG, "Gallery list contained " + galleries.length + " galleries. Using only the first.");
                }
            }

	         // Clear up the data from other resources
	         // freeing up the recourses (mDocument)
	         if ( mGallery != null )  {
	        	 // The DOM is released only after a gallery was built. When parsing yields
	        	 // nothing, the document stays in place.
	        	 mDocument = null;
	         }
	         
	         // The return value mirrors isReady(), so a successful base realize still reports
	         // failure when no gallery was produced.
	         if (mGallery != null) {
	             realized = true;
	         } else {
	             realized = false;
	         }
        }
        
        return realized;
    }
    
    /**
     * Request load the content.
     */
    @Override
    synchronized protected void requestLoad() {
        super.requestLoad();
    }
    
    /**
     * Interface for content retrieval updates.
     */
    public interface UpdateListener {
        public void onGalleryRetrievalError(SubaruGalleryContent citygooItems);
        public void onGalleryReady(SubaruGalleryContent items);
        public void onGalleryDownloadProgress(SubaruGalleryContent items, int current, int max);
        public void onGalleryDestroy(SubaruGalleryContent items);
        public void onGalleryDownloadRedirected(SubaruGalleryContent items, String uri);
    }
    
    /**
     * Add a new listener for content retrieval updates.
     * @param listener A new listener.
     */
    public void addListener(UpdateListener listener) {
        super.addRealizedListener(listener);
    }
    
    /**
     * Release a listener.
     * @param listener Listener to release.
     */
    public void release(UpdateListener listener) {
        // Casting to Object selects the inherited release(Object) overload. Without the cast, this
        // call would resolve to this same method and recurse.
        release((Object) listener);
    }
    
    /**
     * Informs the listeners for the retrieval progress.
     * @param current Current value.
     * @param max Maximum value for progress.
     */
    @Override
    synchronized protected void notifyOnContentDownloadProgress(int current, int max) {
        // Listeners that do not implement UpdateListener are skipped. Progress values are passed
        // on unscaled, unlike in the JSON content.
        if (mRealizedListeners != null) {
            for (Object realizedListener : mRealizedListeners) {
                if (realizedListener != null && realizedListener instanceof UpdateListener) {
                    ((UpdateListener)realizedListener).onGalleryDownloadProgress(this, current, max);
                }
            }
        }
    }
    
    /**
     * Informs the listeners for a retrieval redirect.
     * @param uri New URI.
     */
    @Override
    synchronized protected void notifyOnContentDownloadRedirected(String uri) {
        if (mRealizedListeners != null) {
            for (Object realizedListener : mRealizedListeners) {
                if (realizedListener != null && realizedListener instanceof UpdateListener) {
                    ((UpdateListener)realizedListener).onGalleryDownloadRedirected(this, uri);
                }
            }
        }
    }

    /**
     * Informs the listeners that parsing has completed and the gallery is available.
     */
    @Override
    synchronized protected void notifyOnContentReady() {
        if (mRealizedListeners != null) {
            for (Object realizedListener : mRealizedListeners) {
                if (realizedListener != null && realizedListener instanceof UpdateListener) {
                    ((UpdateListener)realizedListener).onGalleryReady(this);
                }
            }
        }
    }
    
    /**
     * Informs the listeners that there was an error in retrieval or Parse process.
     */
    @Override
    synchronized protected void notifyOnContentRetrievalError() {
        if (mRealizedListeners != null) {
            for (Object realizedListener : mRealizedListeners) {
                if (realizedListener != null && realizedListener instanceof UpdateListener) {
                    ((UpdateListener)realizedListener).onGalleryRetrievalError(this);
                }
            }
        }
    }
}
