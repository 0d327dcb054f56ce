package com.melrelix.motorsports.content;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.SubaruApplication;
import com.melrelix.motorsports.content.subaru.SubaruItem;
import com.melrelix.motorsports.content.subaru.SubaruJSONParser;

import fi.solnotec.content.JsonContent;
import fi.solnotec.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a JSON document and parses it into SubaruItems, reporting download and parse progress
 * on one combined scale.
 */
public class SubaruJSONContent extends JsonContent implements SubaruJSONParser.UpdateListener {
    // --- Constants -----------------------------------------------
    private final static String TAG = "SubaruJSONContent";
    /**
     * Width of the download slot on the progress scale; parsing progress is reported above it.
     */
    public final static int DOWNLOAD_PROGRESS_MAX = 25;
    
    // --- Members -------------------------------------------------
    private Object mKeys = null;
    private ArrayList<SubaruItem> mSubaruItems = null;
    /**
     * Set true when realize() begins and false on each new load request. It decides whether parse
     * progress is shifted past the download slot.
     */
    private boolean mRealizingStarted = false;

    // --- Methoods ------------------------------------------------
    /**
     * Create a new SubaruJSONContent.
     * @param manager Manager handling the content.
     * @param uri URI identifying the content.
     * @param cache Local cache of the JSON.
     */
    public SubaruJSONContent(SubaruJSONContentManager manager, String uri, File cache) {
        super(manager, uri, cache);
    }
    
    /**
     * @return Parsed Subaru item list.
     */
    public ArrayList<SubaruItem> getSubaruItems() {
        return mSubaruItems;
    }
    
    /**
     * @return Keys needed to parse the JSON.
     */
    public Object getParserKeys() {
        return mKeys;
    }
    
    /**
     * Parser keys needed to parse the JSON.
     * @param keys Parser keys.
     */
    public void setParserKeys(Object keys) {
        mKeys = keys;
    }
    
    /**
     * Check if the parsed Subaru item list is available through the getSubaruItems() call.
     * @see getSubaruItems().
     * @return true if the parsed Subaru item list is available, false if not.
     */
    @Override
    public boolean isReady() {
        return mSubaruItems != null;
    }

    /* (non-Javadoc)
     * @see fi.solnotec.content.JsonContent#realize(byte[])
     */
    @Override
    protected boolean realize(byte[] buffer) {
        boolean realized = true;

        // Delegate some of the work to super class
        mRealizingStarted = true;
        realized = super.realize(buffer);

        long searchstart, searchend;
        if (realized) {
            // Use parser for the special json format
            Map<SubaruJSONParser.ConfigKey, Object> config = new HashMap<SubaruJSONParser.ConfigKey, Object>();
            
            // The keys must be set through setParserKeys() before realize runs. The manager's
            // request() does this before requesting.
            config.put(SubaruJSONParser.ConfigKey.KEYSET, mKeys);
            config.put(SubaruJSONParser.ConfigKey.DATEFORMAT, SubaruApplication.getInstance().getResources().getString(R.string.date_format_string));
            config.put(SubaruJSONParser.ConfigKey.LOCALE, Locale.US);
            SubaruJSONParser parser = new SubaruJSONParser(config);
            
            searchstart = System.currentTimeMillis();
            // The parser reports its progress back through onSubaruJSONParsingProgress on this
            // object.
            mSubaruItems = parser.parse(mJson, this);
            if (mSubaruItems != null) {
                // The raw JSON is dropped only after a successful parse. On failure it is kept,
                // and realize returns false.
                mJson = null;
            }
            searchend = System.currentTimeMillis();
            Logger.logD(TAG, "JSON parsed in " + (searchend-searchstart) + " ms, uri = " + mUri);
            
            if (mSubaruItems != null) {
                realized = true;
            } else {
                realized = false;
            }
        }

        return realized;
    }
    
    /**
     * Release the parsed Subaru items with the JSON, so that the next request loads the content again.
     */
    @Override
    protected void unrealize() {
        super.unrealize();
        // Clearing the items makes isReady() false, so the next request parses again.
        mSubaruItems = null;
    }

    /**
     * Request load the content.
     */
    @Override
    synchronized protected void requestLoad() {
        // Until realize starts again, progress from this new load is not offset past the download
        // slot.
        mRealizingStarted = false;
        super.requestLoad();
    }

    /**
     * Interface for content retrieval updates.
     */
    public interface UpdateListener {
        public boolean onSubaruJSONRetrievalError(SubaruJSONContent citygooItems);
        public boolean onSubaruJSONReady(SubaruJSONContent items);
        public void onSubaruJSONDownloadProgress(SubaruJSONContent items, int current, int max);
        public void onSubaruJSONDownloadRedirected(SubaruJSONContent items, String uri);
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
        release((Object) listener);
    }

    /**
     * Informs the listeners for the retrieval progress.
     * @param current Current value.
     * @param max Maximum value for progress.
     */
    @Override
    synchronized protected void notifyOnContentDownloadProgress(int current, int max) {
        // A max of zero or less sends no progress at all. Download progress is scaled into 0..25:
        // 512 of 2048 gives 512 * 25 / 2048 = 6. The product is int arithmetic, so current must
        // stay below Integer.MAX_VALUE / 25 (about 85.9 million).
        if (max > 0) {
            // Scale the progress to fit inside our "slot"
            current = (current * DOWNLOAD_PROGRESS_MAX) / max;
            
            if (mRealizedListeners != null) {
                for (Object realizedListener : mRealizedListeners) {
                    if (realizedListener != null && realizedListener instanceof UpdateListener) {
                        ((UpdateListener)realizedListener).onSubaruJSONDownloadProgress(this, current, DOWNLOAD_PROGRESS_MAX);
                    }
                }
            }
        }
    }
    
    /**
     * Informs the listeners for parsing progress.
     * @param current Current value.
     * @param max Maximum value for progress.
     */
    @Override
    public void onSubaruJSONParsingProgress(int current, int max) {
        if (mRealizedListeners != null) {
            // Once realize has started, parse progress sits after the download slot. For example,
            // parser progress 10 of 50 is reported as 35 of 75.
            if (mRealizingStarted) {
                current += DOWNLOAD_PROGRESS_MAX;
            }
            for (Object realizedListener : mRealizedListeners) {
                if (realizedListener != null && realizedListener instanceof UpdateListener) {
                    ((UpdateListener)realizedListener).onSubaruJSONDownloadProgress(this, current, max + DOWNLOAD_PROGRESS_MAX);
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
                    ((UpdateListener)realizedListener).onSubaruJSONDownloadRedirected(this, uri);
                }
            }
        }
    }

    /**
     * Informs the given listener that parsing has completed and the parsed items are available.
     */
    @Override
    synchronized protected boolean notifyOnContentReady(Object realizedListener) {
        // There is no instanceof check here, so every listener registered on this content must be
        // an UpdateListener or the cast throws ClassCastException.
        return ((UpdateListener)realizedListener).onSubaruJSONReady(this);
    }
    
    /**
     * Informs the given listener that there was an error in retrieval or Parse process.
     */
    @Override
    synchronized protected boolean notifyOnContentRetrievalError(Object realizedListener) {
        return ((UpdateListener)realizedListener).onSubaruJSONRetrievalError(this);
    }
}
