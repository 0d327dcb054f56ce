package fi.solnotec.content;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * The content base class.
 * To create some specialized content type that will allocate some resources,
 * inherit this class and implement the missing methods.
 */
public abstract class Content {

    /**
     * The content identification tag.
     */
	private static final String TAG = "Content";
	
    /**
     * The time to wait after a failed attempt to connect.
     */
    private static final int CONNECT_RETRY_TIMEOUT_MS = 3000;
    
    /**
     * The reference to the content manager.
     */
    protected ContentManager mContentManager = null;
    
    /**
     * The content downloading task.
     */
    private ContentDownloader mDownloader = null;

    /**
     * The content loading task.
     */
    private ContentLoader mLoader = null;
	
	/**
	 * The index for the list of known servers to retrieve the content from.
	 */
	protected int mDownloadServerIndex = -1;
    
    /**
     * The resource URI.
     */
    protected String mUri = null;
    
    /**
     * The download resource URI.
     */
    protected String mDownloadUri = null;

    /**
     * Cache file.
     */
    protected File mCacheFile = null;
    
    /**
     * The list of download completion listeners.
     */
    protected List<Object> mDownloadListeners = new ArrayList<Object>();
    
    /**
     * The list of content ready (to realize) listeners.
     */
    protected List<Object> mRealizedListeners = new ArrayList<Object>();

    /**
     * The definition of different request methods
     */
    public enum RequestMethod {
    	HEAD,
    	GET,
    	PUT,
    	POST,
    	DELETE
    }
    
    protected RequestMethod mRequestMethod = null;
    protected HashMap<String, String> mRequestHeaders = new HashMap<String, String>();
    protected String mRequestBody = null;
    protected String mRequestContentType = null;
    
    /**
     * Create a new content object.
     * The content won't be downloaded or loaded by default.
     * @param manager - the content manager that has all the needed services.
     * @param uri     - the URI of the resource.
     * @param cachefile - the resource cache file.
     */
    public Content(ContentManager manager, String uri, File cachefile) {
    	mContentManager = manager;
        mUri = uri;
        // mDownloadUri starts equal to mUri, and only mDownloadUri is used to build requests.
        mDownloadUri = uri;
    	mCacheFile = cachefile;
    }
    
    /**
     * Get the original resource URI address.
     * @return the original resource URI address.
     */
    public String getURI() {
    	return mUri;
    }
    
    /**
     * Get the index of the current download server, if downloads have
     * been attempted using servers in the list. -1 = a single URL has been used.
     * @return the current index of the download server.
     */
    public int getDownloadServerIndex() {
    	// Stays -1 until getNextServerAddress() picks a server, then holds the last index used.
    	return mDownloadServerIndex;
    }

    /**
     * Set the URI for initiating a new request.
     * @param requestUri - the URI.
     */
    public void setRequestURI(String requestUri) {
    	this.mUri = requestUri;
    }

    /**
     * Set the body for initiating a new request.
     * @param requestBody - the body in a string format.
     */
    public void setRequestBody(String requestBody) {
    	this.mRequestBody = requestBody;
    }

    /**
     * Set the body for initiating a new request.
     * @param requestBody - the body in a string format.
     * @param requestContentType - the content-type header for the body.
     */
    public void setRequestBody(String requestBody, String requestContentType) {
    	this.mRequestBody = requestBody;
    	this.mRequestContentType = requestContentType;
    }

    /**
     * Set the content-type header for initiating the request.
     * @param requestContentType - the content-type header.
     */
    public void setRequestContentType(String requestContentType) {
    	this.mRequestContentType = requestContentType;
    }

    /**
     * Set the method for initiating a new request.
     * @param requestMethod - the request method.
     */
    public void setRequestMethod(RequestMethod requestMethod) {
    	this.mRequestMethod = requestMethod;
    }

    /**
     * Add a new request header.
     * @param headerKey - key of the header.
     * @param headerValue - stringified value of the header.
     */
    public void setRequestHeader(String headerKey, String headerValue) {
    	this.mRequestHeaders.put(headerKey, headerValue);
    }
    
    /**
     * Set the index of the download server.
     * @param index - the index in the server address list.
     */
    public void setDownloadServerIndex(int index) {
    	this.mDownloadServerIndex = index;
    }

    /**
     * Builds the request for mDownloadUri, not mUri; setRequestURI() changes only mUri. Defaults
     * are written back into the fields. After the first call mRequestBody is never null and
     * mRequestMethod stays fixed, so a body set later does not turn a defaulted GET into POST.
     */
    HttpUriRequest createRequest() {
    	HttpUriRequest httpUriRequestObject = null;
    	
    	// If nothing defined, use defaults
    	if (mRequestBody == null) {
    		mRequestBody = "";
    	}
    	if (mRequestMethod == null) {
    		// A non-empty body selects POST, otherwise GET. An empty string counts as no body.
    		if (mRequestBody.length()>0) {
    			mRequestMethod = RequestMethod.POST;
    		} else {
    			mRequestMethod = RequestMethod.GET;
    		}
    	}

    	// Create the StringEntity for the body
    	StringEntity requestEntity = null;
    	try {
        	if (mRequestBody.length()>0) {
				requestEntity = new StringEntity(mRequestBody);
	            if (mRequestContentType!=null)
	            	requestEntity.setContentType(mRequestContentType);
        	} else {
				// PUT and POST always get an entity, an empty one when no body is set.
				requestEntity = new StringEntity("");
        	}
		} catch (UnsupportedEncodingException e) {
			Logger.logE(TAG, e.getMessage());
		}

		// HEAD, GET and DELETE never attach the entity; a body set for them is only logged as
		// ignored.
		switch (mRequestMethod) {
			case HEAD:
				httpUriRequestObject = new HttpHead(mDownloadUri);
				if (mRequestBody.length()>0)
					Logger.logW(TAG,"HTTP HEAD requests cannot contain a request body, but " + mRequestBody.length() + " chars were defined. Request body ignored.");
				break;
			case GET:
				httpUriRequestObject = new HttpGet(mDownloadUri);
				if (mRequestBody.length()>0)
					Logger.logW(TAG,"HTTP GET requests cannot contain a request body, but " + mRequestBody.length() + " chars were defined. Request body ignored.");
				break;
			case PUT:
				HttpPut httpPut = new HttpPut(mDownloadUri);
				httpPut.setEntity(requestEntity);
				httpUriRequestObject = httpPut;				
				break;
			case POST:
				HttpPost httpPost = new HttpPost(mDownloadUri);
				httpPost.setEntity(requestEntity);
				httpUriRequestObject = httpPost;
				break;
			case DELETE:
				httpUriRequestObject = new HttpDelete(mDownloadUri);
				if (mRequestBody.length()>0)
					Logger.logW(TAG,"HTTP DELETE requests cannot contain a request body, but " + mRequestBody.length() + " chars were defined. Request body ignored.");
				break;
		}

		if (mRequestBody.length()>0) {
			Logger.logD(TAG,"HTTP " + httpUriRequestObject.getMethod() + " request to " +
				mDownloadUri + "', ContentLength = " + mRequestBody.length());
		} else {
			Logger.logD(TAG,"HTTP " + httpUriRequestObject.getMethod() + " request to " +
				mDownloadUri);
		}
		
		// Set the request headers
		for (Map.Entry<String, String> e : mRequestHeaders.entrySet()) {
			// setHeader replaces an existing header of the same name, and the map holds each key
			// once. Headers are applied after the method is chosen, so they go on every method.
			httpUriRequestObject.setHeader(e.getKey(),e.getValue());
		}

		return httpUriRequestObject;
    }
    
    /**
     * Is on-going content download?
     * @return true, if the download is pending.
     */
    public synchronized boolean isDownloading() {
    	// A failed task kept in mDownloader is not PENDING, so this is false while
    	// requestDownload() still ignores new requests.
    	return (mDownloader!=null && (mDownloader.result == ContentStatus.PENDING));
    }

    /**
     * Is ongoing content loading from cache?
     * @return true, if the content is being loaded.
     */
    public synchronized boolean isLoading() {
    	// True from requestLoad() until onContentLoadingFinished() or cancelLoad() clears the
    	// loader.
    	return (mLoader!=null);
    }
    
    /**
     * Is the content downloaded and cached?
     * @return true, if file exists in the cache.
     */
    public synchronized boolean isCached() {
    	return (mCacheFile!=null && mCacheFile.exists());
    }

    /**
     * Has the content download been requested by the given listener?
     * @param listener - the listener to check.
     * @return true, if the given listener wants to know when the data is downloaded.
     */
    public synchronized boolean isDownloadRequestedBy(Object listener) {
    	// A null listener always gives false and is never looked up.
    	return (listener==null?false:mDownloadListeners.contains(listener));
    }

    /**
     * Has the content been requested by the given listener?
     * @param listener - the listener to check.
     * @return true, if the given listener wants to realize the object.
     */
    public synchronized boolean isRealizeRequestedBy(Object listener) {
    	return (listener==null?false:mRealizedListeners.contains(listener));
    }
    
    /**
     * Get the cached file (file object).
     * @return the file.
     */
    public synchronized File getCacheFile() {
        return mCacheFile;
    }
    
    /**
     * Get the path to the cached file (string).
     * @return the path.
     */
    public synchronized String getCachedFilePath() {
    	if (mCacheFile != null && mCacheFile.exists())
    		return mCacheFile.getAbsolutePath();
    	else
    		return null;
    }

    /**
     * Compare the timestamp (last changed) for the cached file to the given value.
     * @param date - the date to compare.
     * @return true, if the cached file is older than the given timestamp.
     */
    public synchronized boolean isCacheTimestampBefore(Date date) {
    	// A missing cache file, or no cache file at all, gives false, the same result as a fresh
    	// file.
    	boolean isOlderThanRequested = false;
    	if (mCacheFile!=null && mCacheFile.exists()) {
    		Date cacheFileLastModified = new Date(mCacheFile.lastModified());
        	isOlderThanRequested = cacheFileLastModified.before(date);
    	}
    	return isOlderThanRequested;
    }
    
    /**
     * Get the next download server address (new index) for this resource retrieval.
     * If an error was received, you may continue requesting the resource from
     * other servers known by the content manager.
     * @return the next server address for the resource retrieval or null, if all have been tried.
     */
    public synchronized String getNextServerAddress() {
    	String nextServerAddress = null;
    	// The index starts at -1, so the first call uses server 0. With 3 servers, successive
    	// calls return servers 0, 1 and 2, then null. After the last server the index stays there,
    	// and every later call returns null.
    	if ((mDownloadServerIndex+1) < mContentManager.getServerAddressCount()) {
    		mDownloadServerIndex++;
    		nextServerAddress = mContentManager.getServerAddress(mDownloadServerIndex);
    		int startindex = mUri.indexOf("://");
    		if (startindex!=-1) {
        		int endindex = mUri.indexOf("/",startindex+3);
        		if (endindex!=-1) {
        			nextServerAddress = nextServerAddress + mUri.substring(endindex);
        		}
    		} else {
    			nextServerAddress = nextServerAddress + mUri;
    		}
    	}
    	return nextServerAddress;
    }
    
    /**
     * Return the number of download listeners.
     * @return the number of listeners.
     */
    protected int getDownloadListenerCount() {
    	return mDownloadListeners.size();
    }
    
    /**
     * Return the number of realized listeners.
     * @return the number of listeners.
     */
    protected int getRealizedListenerCount() {
    	return mRealizedListeners.size();
    }
    
    /**
     * Add a new listener and report download progress to that object.
     * @param listener - listener to add.
     */
    protected synchronized void addDownloadListener(Object listener) {
    	if (listener!=null && !mDownloadListeners.contains(listener))
    		mDownloadListeners.add(listener);
    }

    /**
     * Add a new listener and report download and realize phases to that object.
     * If the object is already in the download list, remove it.
     * @param listener - listener to add.
     */
    protected synchronized void addRealizedListener(Object listener) {
    	// Moving a listener out of the download list keeps it from getting each progress and
    	// redirect notice twice, since those go to both lists.
    	if (listener!=null && !mRealizedListeners.contains(listener)) {
    		if (mDownloadListeners.contains(listener))
    			mDownloadListeners.remove(listener);
        	mRealizedListeners.add(listener);
    	}
    }

    /**
     * The given listener is no longer interested in receiving notifications for
     * the resource (download progress and realize hooks).
     * If this removal empties the entire listener list, start close down sequence
     * for resource (cancel pending downloads, unrealize resources that were
     * realized with realize() method).
     * @param listener - the listener to remove.
     */
    protected synchronized void release(Object listener) {
    	// Remove registered listeners
    	mRealizedListeners.remove(listener);
    	// Removing an absent listener does nothing, so release() may be called more than once.
    	// unrealize() runs every time both lists end up empty, even if nothing was realized.
    	mDownloadListeners.remove(listener);
    	
    	// Last reference was removed
    	if (mRealizedListeners.size()==0 && mDownloadListeners.size()==0) {
        	// Cancel on-going download
    		if (mDownloader!=null) {
                // cancel(false) does not interrupt a running task. Setting mDownloader to null
                // makes its later completion report, or a scheduled retry, see that it is no
                // longer current.
                mDownloader.cancel(false);
        		mDownloader = null;
    		}
    		// Unrealize the content (to the given type)
    		unrealize();
    	}
    }

    /**
     * Load content from the cache.
     * @return the bytes loaded from the cache file, or null if it is not available.
     * @throws FileNotFoundException - if the cache file does not exist.
     * @throws IOException - if there was trouble reading from an active cache file.
     */
    protected synchronized byte[] loadCache()
    	throws FileNotFoundException, IOException {
		// Returns null without throwing when no cache file is set or the file does not exist; both
		// cases are logged as errors.
		byte[] p = null;
    	if (mCacheFile == null) {
    		Logger.logE(TAG,"Could not load cache file! Cache file location not defined");
    	} else {
    		if (mCacheFile.exists()) {
    			p = FileUtils.loadFile(mCacheFile);
    		} else {
        		Logger.logE(TAG,"Could not load cache file! Path = " + mCacheFile.getAbsolutePath());
    		}
    	}
    	return p;
    }
        
    /**
     * Store the bytes to the cache file. The file is deleted if writing fails.
     * @param bytes - the bytes to cache to a file.
     */
    protected synchronized void saveCache(byte[] bytes) {
    	// With no cache file set, the bytes are discarded without logging.
    	if (mCacheFile != null) {
    		try {
    			boolean success = FileUtils.saveFile(mCacheFile,bytes,true);
    			if (!success)
    				Logger.logW(TAG,"Could not save to cache file: " + mCacheFile.getAbsolutePath());
    		} catch (IOException ioex) {
    			// On an I/O error the file is deleted, so a partly written file is not later
    			// loaded as content. A false return from saveFile keeps the file and only logs.
    			Logger.logE(TAG,Log.getStackTraceString(ioex));
    			mCacheFile.delete();
    		}
    	}
    }
    
    /**
     * Delete the cached file. Note, that this does not release any allocated resources.
     * No downloads are initiated after this call.
     */
    public synchronized void deleteCache() {
        // Nothing is deleted when mUri is null, even if a cache file is set.
        if (mUri != null) {
            // If known, remove the cached file
            if (mCacheFile != null) {
                if (mCacheFile.exists()) {
                    if (mCacheFile.delete())
                    	Logger.logV(TAG,"Deleted cached file. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
                    else
                    	Logger.logW(TAG,"Could not delete cached file. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
                }
                else {
                	Logger.logV(TAG,"Delete called, but file does not exist. Uri = " + mUri.toString() + ", path = " + mCacheFile.getAbsolutePath());
                }
            }
            else {
            	Logger.logV(TAG,"Delete called, but cache file is unspecified. Uri = " + mUri.toString());
            }
        }
    }

    /**
     * Load the content from the cache, if the cache file exists.
     * Otherwise, request a download.
     */
    protected synchronized void requestLoad() {
        // If cache file exists, load it. Otherwise, request download.
        if (mCacheFile != null && mCacheFile.exists()) {
            // Create a loading task, if none exists
            if (mLoader == null) {
                // At most one loader exists at a time; a request while one runs is dropped. Its
                // completion then answers all realized listeners.
                mLoader = new ContentLoader(this);
                // THREAD_POOL_EXECUTOR lets loads and downloads of different content run in
                // parallel instead of queuing on the serial default executor.
                mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else {
            // With no cache file set, every load request turns into a download request.
            requestDownload();
        }
    }

    /**
     * Download content into cache, unless a download task already exists.
     * Dispatch progress information and the result to the listeners when
     * download completes.
     */
    protected synchronized void requestDownload() {
        // A previous download task is kept on failures; new requests are then ignored.
    	if (mDownloader != null) {
            // The kept task's result tells why this request is dropped. While a task is still
            // PENDING no case matches, so a second request is dropped without logging.
            switch (mDownloader.result) {
                case UNDEFINED_URI:
                case INVALID_URI:
                case HTTP_NOT_FOUND:
                case CONNECTION_REFUSED:
                case INVALID_RESPONSE_FORMAT:
                case INVALID_RESPONSE_CONTENT:
                case INTERNAL_ERROR:
                case UNAUTHORIZED:
                    Logger.logW(TAG,"Ignoring download request. Previous request returned: " + mDownloader.result.description + ", URI = " + mUri.toString());
                    break;
                
                case HTTP_ERROR:
                    Logger.logW(TAG,"Ignoring download request. " + mDownloader.getErrorMessage());
                    break;
                
                // For these results onContentDownloadingFinished() has scheduled a delayed retry,
                // which clears the kept task when it fires.
                case CONNECTION_TIMEOUT:
                case SOCKET_TIMEOUT:
                case REMOTE_HOST_ERROR:
                    Logger.logW(TAG,"Ignoring download request. Retry timeout is active. URI = " + mUri.toString());
                    break;
            }
    	} else {
    		mDownloader = new ContentDownloader(this);
    		mDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    }

    /**
     * Cancel the download task.
     */
    protected synchronized void cancelDownload() {
        if (mDownloader != null) {
            mDownloader.cancel(false);
            mDownloader = null;
        }
    }

    /**
     * Cancel the loading task.
     */
    protected synchronized void cancelLoad() {
        if (mLoader != null) {
            mLoader.cancel(false);
            mLoader = null;
        }
    }

    /**
     * Get a progress report from a downloading task.
     * @param size      - the amount downloaded so far.
     * @param totalsize - the total file size.
     */
    protected void onContentDownloadProgress(int size, int totalsize) {
        // Not synchronized itself; the notify call takes the lock before walking the listener
        // lists.
        notifyOnContentDownloadProgress(size,totalsize);
    }
    
    /**
     * The download was redirected to an alternative URI. If you intend to download this content
     * (resource) again, you may need to use the new URL.
     * @param uri - the alternative URI.
     */
    protected void onContentDownloadRedirected(String uri) {
    	notifyOnContentDownloadRedirected(uri);
    }

    /**
     * Get a completion report from a loading task.
     * If the content is not ready, the cache is deleted (unless downloading) and an error is reported.
     */
    protected synchronized void onContentLoadingFinished() {
        // mLoader is cleared first, so isLoading() is false during the callbacks and a new load
        // may be requested from them. On a failed load the cache is left alone while a download is
        // pending. Otherwise it is deleted before listeners hear of the error.
        mLoader = null;
        if (isReady()) {
        	notifyOnContentReady();
		} else {
			if (!isDownloading())
				deleteCache();
        	notifyOnContentRetrievalError();
		}
    }

    /**
     * Get a completion report from a downloading task.
     */
    protected synchronized void onContentDownloadingFinished() {
        // Completed, handle result
    	if (mDownloader != null) {
            // Permanent failures keep the failed task in mDownloader. isDownloading() then returns
            // false, but requestDownload() ignores every later request until the task is cancelled
            // or released.
            switch (mDownloader.result) {
                case UNDEFINED_URI:
                case INVALID_URI:
                case HTTP_NOT_FOUND:
                case HTTP_ERROR:
                case INVALID_RESPONSE_FORMAT:
                case INVALID_RESPONSE_CONTENT:
                case INTERNAL_ERROR:
                case UNAUTHORIZED:
                	// The failed task is kept, so later download requests are ignored
                    notifyOnContentRetrievalError();
                    return;
                
                case CONNECTION_REFUSED:
                case CONNECTION_TIMEOUT:
                case SOCKET_TIMEOUT:
                case REMOTE_HOST_ERROR:
                	// Retry in a while
                    Logger.logW(TAG,mDownloader.result.description + ". Retrying in " + (CONNECT_RETRY_TIMEOUT_MS/1000.0f) + " sec");
                    // Remembers which task failed. The delayed retry only goes ahead if this task
                    // is still the current one when the timer fires.
                    final ContentDownloader failedDownloader = mDownloader;
                    // The retry is posted to the main looper, so it runs on the main thread after
                    // CONNECT_RETRY_TIMEOUT_MS (3000 ms, logged as 3.0 sec), whatever thread
                    // reported the failure. Until then the failed task stays in mDownloader, so
                    // requestDownload() ignores new requests.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            			@Override
            			public void run() {
            				// Locks the same monitor as the synchronized methods, so the check and
            				// restart below cannot interleave with release() or cancelDownload().
            				// Either of those sets mDownloader to null, and the identity check
            				// then drops this retry.
            				synchronized (Content.this) {
            					// Released or cancelled meanwhile: nobody wants the content any more
            					if (mDownloader != failedDownloader) {
            						return;
            					}
                        		Logger.logW(TAG,"Retrying download request. URI = " + mUri.toString());
            					// Purge completed download task
                        		mDownloader = null;
            					// Redo download request
            					requestDownload();
						}
					}
            		}, CONNECT_RETRY_TIMEOUT_MS);
                    return;
                    
                case PENDING:
                    // This case should not occur; handled like a completed download
                    Logger.logW(TAG,"Content download finished, but result is still PENDING");
                    break;
                    
                case OK:
                	// Processing done below
                    break;
                    
                // A cancelled task is dropped without notifying anyone, so a later
                // requestDownload() starts a new task.
                case CANCELLED:
                	// Purge cancelled download task without notifying
                    mDownloader = null;
                    return;
            }

            // Purge completed download task
            mDownloader = null;
            
            // mDownloader is already null here, so listeners see isDownloading() as false during
            // these callbacks. Download listeners hear only when a cache file exists, and realized
            // listeners only when isReady() holds. A download that leaves neither true notifies
            // nobody.
            if (isCached()) {
            	// Content has been downloaded and cached
                notifyOnContentDownloadReady();
            }
            if (isReady()) {
            	// Content has been retrieved (network or cached load)
                notifyOnContentReady();
            }
        }
    }

    /**
     * Notify download listeners of progress.
     * @param downloaded - the total amount of bytes received.
     * @param totalsize  - the total expected amount of bytes.
     */
    protected synchronized void notifyOnContentDownloadProgress(int downloaded, int totalsize) {
    	// For all download and realized listeners
		for (Object listener : mDownloadListeners)
			notifyOnContentDownloadProgress(listener,downloaded,totalsize);
		for (Object listener : mRealizedListeners)
			notifyOnContentDownloadProgress(listener,downloaded,totalsize);
    }

    /**
     * Notify download listeners of a redirection.
     */
    protected synchronized void notifyOnContentDownloadRedirected(String uri) {
    	// For all download and realized listeners
		for (Object listener : mDownloadListeners)
			notifyOnContentDownloadRedirected(listener,uri);
		for (Object listener : mRealizedListeners)
			notifyOnContentDownloadRedirected(listener,uri);
    }

    /**
     * Notify download listeners that the content has been downloaded.
     */
    protected synchronized void notifyOnContentDownloadReady() {
    	// Listeners to drop are collected first and removed after the loop. Removing from a list
    	// while iterating it would throw ConcurrentModificationException.
    	List<Object> releaseListeners = new ArrayList<Object>();
    	for (Object listener : mDownloadListeners) {
    		if (notifyOnContentDownloadReady(listener))
        		releaseListeners.add(listener);
    	}
    	// Remove the closed listeners from the download list
    	for (Object listener : releaseListeners)
    		mDownloadListeners.remove(listener);
    }

    /**
     * Notify realized listeners that the content has been downloaded, realized and
     * is ready to use!
     */
    protected synchronized void notifyOnContentReady() {
    	List<Object> releaseListeners = new ArrayList<Object>();
    	for (Object listener : mRealizedListeners) {
    		if (notifyOnContentReady(listener))
    			releaseListeners.add(listener);
    	}
    	// Remove the closed listeners from the realize list
    	for (Object listener : releaseListeners)
    		mRealizedListeners.remove(listener);
    }

    /**
     * Notify download listeners that the content download failed.
     */
    protected synchronized void notifyOnContentRetrievalError() {
    	List<Object> releaseListeners = new ArrayList<Object>();
    	for (Object listener : mDownloadListeners) {
    		if (notifyOnContentRetrievalError(listener))
    			releaseListeners.add(listener);
    	}
    	// Remove the closed listeners from the download list
    	for (Object listener : releaseListeners)
    		mDownloadListeners.remove(listener);
    	
    	// Realized listeners are told of errors too, unlike download-ready notices, which go only
    	// to the download list.
    	releaseListeners = new ArrayList<Object>();
    	for (Object listener : mRealizedListeners) {
    		if (notifyOnContentRetrievalError(listener))
    			releaseListeners.add(listener);
    	}
    	// Remove the closed listeners from the realize list
    	for (Object listener : releaseListeners)
    		mRealizedListeners.remove(listener);
    }

    /**
     * Implement this method to tell whether the content data is ready.
     * @return true, if the content is ready.
     */
    public abstract boolean isReady();

    /**
     * Implement this method to notify the listener about download progress.
     * @param listener   - the listener for this notification.
     * @param downloaded - the downloaded amount of bytes.
     * @param totalsize  - the total size of download.
     */
    protected abstract void notifyOnContentDownloadProgress(Object listener, int downloaded, int totalsize);

    /**
     * Implement this method to notify the listener about redirection.
     * @param listener - the listener for this notification.
     * @param uri - the new URI location to download from.
     */
    protected abstract void notifyOnContentDownloadRedirected(Object listener, String uri);
    
    /**
     * Implement this method to notify the listeners that the download is complete.
     * @param listener - the listener for this notification.
     * @return true, if the listener reference may be dropped.
     */
    protected abstract boolean notifyOnContentDownloadReady(Object listener);
    
    /**
     * Implement this method to notify the listener that the content is ready.
     * @param listener - the listener for this notification.
     * @return true, if the listener reference may be dropped.
     */
    protected abstract boolean notifyOnContentReady(Object listener);
    
    /**
     * Implement this method to notify the listener that the content retrieval failed.
     * @param listener - the listener for this notification.
     * @return true, if the listener reference may be dropped.
     */
    protected abstract boolean notifyOnContentRetrievalError(Object listener);
    
    /**
     * Implement this method to realize the content data.
     * @param data - the data that has been downloaded or loaded from the cache.
     * @return true, if the data was successfully realized.
     */
    protected abstract boolean realize(byte[] data);
    
    /**
     * Implement this method to unrealize the resources for this 
     * content download object.
     */
    protected abstract void unrealize();
    
}
