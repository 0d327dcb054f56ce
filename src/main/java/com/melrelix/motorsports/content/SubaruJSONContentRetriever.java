package com.melrelix.motorsports.content;

import android.content.Context;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.SubaruApplication;
import com.melrelix.motorsports.content.subaru.SubaruItem;
import com.melrelix.motorsports.content.subaru.SubaruKeys;

import fi.solnotec.content.Content;
import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fetches all six JSON categories and stores each in the database, summing their progress into one
 * figure for a single listener.
 */
public class SubaruJSONContentRetriever {
    // --- Constants -----------------------------------------------
    private static final String TAG = "SubaruJSONContentRetriever";
    /**
     * Progress slot per category. A category that finishes or fails is set to exactly this value.
     */
    private static final int RETRIEVE_PROGRESS_MAX = 75;
    
    public static final String CONTENT_NAME_ARTICLE = "Article";
    public static final String CONTENT_NAME_EVENT = "Event";
    public static final String CONTENT_NAME_DRIVER = "Driver";
    public static final String CONTENT_NAME_CAR = "Car";
    public static final String CONTENT_NAME_SPONSOR = "Sponsor";
    public static final String CONTENT_NAME_SHOP = "Shops";
    
    // --- Enums ---------------------------------------------------
    private enum Method {
        REPLACE
    };
    
    // --- Members -------------------------------------------------
    private Method mMethod;
    private Context mContext = null;
    private SubaruJSONContentManager mCM = null;
    private UpdateListener mListener = null;
    private HashMap<String, RetrievalData> mRetrievalData = new HashMap<String, RetrievalData>();

    // --- Methods -------------------------------------------------
    /**
     * Create a new SubaruJSONContentRetriever.
     * @param context Android application context.
     * @param listener optional interface to listen progress updates. Can be null.
     */
    public SubaruJSONContentRetriever(Context context, UpdateListener listener) {
        mCM = SubaruApplication.getSubaruJSONContentManager();
        mListener = listener;
        mContext = context;
        
        // Entries are keyed by category name. HashMap iteration order decides the order in which
        // categories are requested and counted.
        mRetrievalData.put(CONTENT_NAME_ARTICLE, new RetrievalData(
                CONTENT_NAME_ARTICLE, 
                mContext.getResources().getString(R.string.content_json_articles), 
                SubaruKeys.Article.class, 
                SubaruItem.Type.ARTICLE));
        mRetrievalData.put(CONTENT_NAME_EVENT, new RetrievalData(
                CONTENT_NAME_EVENT, 
                mContext.getResources().getString(R.string.content_json_events), 
                SubaruKeys.Event.class, 
                SubaruItem.Type.EVENT));
        mRetrievalData.put(CONTENT_NAME_DRIVER, new RetrievalData(
                CONTENT_NAME_DRIVER, 
                mContext.getResources().getString(R.string.content_json_drivers), 
                SubaruKeys.Driver.class, 
                SubaruItem.Type.DRIVER));
        mRetrievalData.put(CONTENT_NAME_CAR, new RetrievalData(
                CONTENT_NAME_CAR, 
                mContext.getResources().getString(R.string.content_json_cars), 
                SubaruKeys.Car.class, 
                SubaruItem.Type.CAR));
        mRetrievalData.put(CONTENT_NAME_SPONSOR, new RetrievalData(
                CONTENT_NAME_SPONSOR, 
                mContext.getResources().getString(R.string.content_json_sponsors), 
                SubaruKeys.Sponsor.class, 
                SubaruItem.Type.SPONSOR));
        mRetrievalData.put(CONTENT_NAME_SHOP, new RetrievalData(
                CONTENT_NAME_SHOP, 
                mContext.getResources().getString(R.string.content_json_shop), 
                SubaruKeys.Shop.class, 
                SubaruItem.Type.SHOP));
        
    }
    
    /**
     * Gets the max value for overall retrieval and storage progress.
     * @return Max value for overall progress.
     */
    public int getProgressMax()    {
        // Six categories give 6 * 75 = 450.
        return mRetrievalData.size() * RETRIEVE_PROGRESS_MAX;
    }
    
    /**
     * Delete all cache entries if their timestamps are older than the given date.
     * @param date Cache entries older than the given date will be deleted.
     */
    public void deleteIfOlderThan(Date date) {
        RetrievalData itData;
        Iterator<RetrievalData> it = mRetrievalData.values().iterator();
        while (it.hasNext()) {
            itData = it.next();
            // Uses the current uri, which a redirect may have replaced.
            if (mCM.isCacheTimestampBefore(itData.uri, date)) {
                Logger.logI(TAG, itData.name + " content too old, deleting existing files");
                mCM.deleteCache(itData.uri);
            }
        }
    }
    
    /**
     * Delete the local cache.
     */
    public void deleteAll() {
        mCM.clearCache();
    }
    
    /**
     * Reset the retrieval data.
     */
    public void reset() {
        // startReplace() skips categories already marked ready, so call this first to fetch
        // everything again.
        for (RetrievalData itData : mRetrievalData.values()) {
            itData.ready = false;
            itData.progress = 0;
            itData.items = null;
        }
    }
    
    /**
     * Start retrieving all content. Each finished retrieval replaces the stored content of its category.
     * The listener is notified when all retrievals are done.
     */
    public void startReplace() {
        mMethod = Method.REPLACE;
        
        if (mListener != null) {
            mListener.onSubaruJSONContentRetrievalProgress(0, this.getProgressMax());
        }
        
        Content c;
        
        Iterator<RetrievalData> it = mRetrievalData.values().iterator();
        while (it.hasNext()) {
            RetrievalData retrieve = it.next();
            c = mCM.getContent(retrieve.uri);
            
            // getContent() never creates, so c is null for a URI that was never requested. A
            // category is skipped when it is ready or already requested by this same
            // RetrievalData, which avoids a second request.
            if (retrieve.ready == false && (c == null || c.isRealizeRequestedBy(retrieve) == false)) {
                // Request only if not ready and no request by this retrieval is already ongoing
                mCM.request(retrieve.uri, retrieve.keys, retrieve);
            }
        }
    }
    
    /**
     * Cancel all content retrievals.
     */
    public void cancel() {
        for (RetrievalData itData : mRetrievalData.values()) {
            itData.cancel();
        }
    }
    
    /**
     * Called when a retrieval makes progress. Reports the total progress to the listener.
     * @param current Current progress.
     * @param max Maximum progress.
     */
    private void onSubaruJSONContentRetrievalProgress(int current, int max) {
        if (mListener != null) {
            // The arguments are ignored; the total is recomputed from every category's progress.
            current = 0;
            Iterator<RetrievalData> iterRetrievalData = mRetrievalData.values().iterator();
            while (iterRetrievalData.hasNext()) {
                current += iterRetrievalData.next().progress;
            }
            mListener.onSubaruJSONContentRetrievalProgress(current, this.getProgressMax());
        }
    }
    
    /**
     * Called when a retrieval is finished. Stores the retrieved items in the database;
     * a failed retrieval has no items and leaves the stored content as it is.
     * @param retrieval Retrieval that finished.
     */
    private void onSubaruJSONContentRetrievalFinished(RetrievalData retrieval) {
        // Old rows are cleared only when the retrieval produced items, so a failed category keeps
        // its stored content.
        if (mMethod == Method.REPLACE && retrieval.items != null) {
            SubaruApplication.getDatabase().clearCategoryContent(retrieval.type);
        }
        SubaruApplication.getDatabase().addCategoryContent(retrieval.items, retrieval.type, true);

        // Notify the listener once all retrievals are ready
        if (mListener != null) {
            int countFinished = 0;
            Iterator<RetrievalData> iterRetrievalData = mRetrievalData.values().iterator();
            while (iterRetrievalData.hasNext()) {
                // Failed retrievals are also marked ready. The finish notification therefore comes
                // once every category has either succeeded or failed.
                if (iterRetrievalData.next().ready) {
                    countFinished++;
                }
            }
            if (countFinished == mRetrievalData.size()) {
                mListener.onSubaruJSONContentRetrievalProgress(this.getProgressMax(), this.getProgressMax());
                mListener.onSubaruJSONContentRetrievalFinished();
            }
        }
    }
    
    /**
     * Inner class for keeping track of the individual content download and their progress.
     */
    private class RetrievalData implements SubaruJSONContent.UpdateListener {
        private static final String TAG = "SubaruJSONContentRetriever.RetrievalData";
        public String name = null;
        public String uri = null;
        public boolean ready = false;
        public int progress = 0;
        public Class<?> keys = null;
        public SubaruItem.Type type = null;
        public ArrayList<SubaruItem> items = null;
        
        public RetrievalData(String name, String uri, Class<?> keys, SubaruItem.Type type) {
            this.name = name;
            this.uri = uri;
            this.keys = keys;
            this.type = type;
        }
        
        /**
         * Cancel this content retrieval.
         */
        public void cancel() {
            // Releases by the current uri, which follows any redirect.
            mCM.release(uri, this, null);
        }

        /**
         * Called when the retrieval makes progress downloading or parsing the JSON.
         * @param citygooItems Content being retrieved.
         * @param current Current value for progress.
         * @param max Maximum value for progress.
         */
        @Override
        public void onSubaruJSONDownloadProgress(SubaruJSONContent citygooItems, int current, int max) {
            // Values arrive on the content's combined scale: download in 0..25, then parsing above
            // it.
            progress = current;
            
            // Inform about the progress. This is sent regardless of what the parameters are
            onSubaruJSONContentRetrievalProgress(progress, max);
        }
        
        /**
         * Called when the retrieval is redirected to a new URI.
         * @param citygooItems Content being retrieved.
         * @param newUri New URI.
         */
        @Override
        public void onSubaruJSONDownloadRedirected(SubaruJSONContent citygooItems, String newUri) {
            Logger.logI(TAG, name + " content redirected. Old uri = " + uri + ", new uri = " + newUri);
            // Later cancel and cache calls use the redirected URI, while the map key stays the
            // category name.
            uri = newUri;
        }

        /**
         * Called when the whole retrieval and parse process has finished.
         * @param citygooItems Retrieved content.
         */
        @Override
        public boolean onSubaruJSONReady(SubaruJSONContent citygooItems) {
            // Keep the retrieved items
            items = citygooItems.getSubaruItems();
            // ready and progress must be set before the finish handler runs. It counts ready
            // entries and would otherwise miss this one.
            ready = true;
            progress = RETRIEVE_PROGRESS_MAX;

            onSubaruJSONContentRetrievalFinished(this);
            
            return true;
        }

        /**
         * Called if there was an error in retrieval or parsing.
         * @param citygooItems Content being retrieved.
         */
        @Override
        public boolean onSubaruJSONRetrievalError(SubaruJSONContent citygooItems) {
            // Done with this retrieval: the others need not wait for it
            ready = true;
            progress = RETRIEVE_PROGRESS_MAX;

            onSubaruJSONContentRetrievalFinished(this);

            return true;
        }
    }
    
    /**
     * Interface for content retrieval updates.
     */
    public interface UpdateListener {
        public void onSubaruJSONContentRetrievalFinished();
        public void onSubaruJSONContentRetrievalProgress(int current, int max);
    }
}
