/*
 * Keeps a map of Content objects keyed by URI and turns request calls into work posted to the main
 * thread. Relative URIs are resolved against the first configured server address before lookup,
 * and new Content objects come from the abstract createContent and createContentNocache factories
 * that subclasses supply. Each request registers the caller as a listener at once; a posted
 * runnable then holds the Content's lock and decides whether to notify immediately, load from the
 * cache or start a download. A static user agent string, built by the first constructor from the
 * app's package name and version, is what ContentDownloader passes to its HTTP client.
 */
package fi.solnotec.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A superclass for content fetchers.
 */

public abstract class ContentManager
{
  public static final String CONTENT_TYPE_TEXT = "text/plain";

  public static final String TAG = "ContentManager";

  /**
   * Static, so it is built once per process; it stays empty if the package lookup fails, and the
   * next constructor then tries again.
   */
  private static String mUserAgent = "";
  
  //
  // Public methods
  //
  
  public static String getUserAgent()
  {
    return mUserAgent;
  }
  
  //
  // Constructors
  //
  
  public ContentManager (Context context, String cacheRoot)
  {
    mContext = context;
    mCache = new Cache(mContext, cacheRoot);

    // For a package p at version 1.0 the result is "p/1.0 (Linux; Android)".
    if (mUserAgent.length() == 0)
    {
      // TODO: Move elsewhere
      String packageName = "unknown";
      String packageVersion = "unknown";
      PackageManager pm = mContext.getPackageManager();
    
      try
      {
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
  
        packageName = pi.packageName;
        packageVersion = pi.versionName;
        mUserAgent = String.format("%1$s/%2$s (Linux; Android)", packageName, packageVersion);      
      }
      catch (PackageManager.NameNotFoundException e)
      {
        Log.e(TAG, "Couldn't find package information in PackageManager", e);
      }
    }
  }

  public int getServerAddressCount()
  {
    return mServerUris.size();
  }
  
  public String getServerAddress(int index)
  {
    // An index at or past the end yields an empty string.
    String result = "";
    
    if (index < mServerUris.size())
    {
      result = mServerUris.get(index);
    }
    
    return result;
  }
  
  public void addServerAddress(String uri)
  {
    // Duplicates are kept; the first address added becomes the base for relative URIs in
    // findContent, createContent and createContentNocache.
    mServerUris.add(uri);
  }
  
  public synchronized boolean isCached(String uri)
  {
    // This and the other cache queries go through createContent, so asking about a URI may create
    // its Content through the subclass factory.
    Content content = createContent(uri);
    return content != null ? content.isCached() : false;
  }
  
  public synchronized File getCacheFile(String uri)
  {
    File result = null;
    Content content = createContent(uri);
    

    if (content != null)
    {
      result = content.getCacheFile();
    }
    
    return result;
  }
  
  public synchronized boolean isCacheTimestampBefore(String uri, Date date)
  {
    Content content = createContent(uri);
    return content != null ? content.isCacheTimestampBefore(date) : false;
  }
  
  public synchronized void deleteCache(final String uri)
  {
    Content content = createContent(uri);
    
    if (content != null)
    {
      content.deleteCache();
    }
  }
  
  public synchronized Content getContent(final String uri)
  {
    // Exact-key lookup only; no server prefix is applied here.
    return mMemoryCache.get(uri);
  }

  protected Content findContent(final String uri)
  {
    Content result = getContent(uri);
    
    if ((result == null) && (mServerUris.size() > 0) && (!uri.startsWith("http://")) && (!uri.startsWith("https://")))
    {
      result = getContent(mServerUris.get(0) + uri);
    }
    
    return result;
  }

  protected Content createContent(final String uri)
  {
    Content result = getContent(uri);
      
    // Unlike findContent, a miss falls through to the factory: 0 is passed for relative URIs
    // resolved against a server, -1 otherwise, including every URI when no server is configured.
    if (result == null)
    {
      if ((mServerUris.size() > 0) && (!uri.startsWith("http://")) && (!uri.startsWith("https://")))
      {
        String str = mServerUris.get(0) + uri;
        
        result = getContent(str);
        
        if (result == null)
        {
          result = createContent(str, 0);
        }
      }
      else
      {
        result = createContent(uri, -1);
      }
    }

    return result;
  }
  
  protected Content createContentNocache(final String uri)
  {
    Content result;
    
    // Skips the map lookup and always asks the nocache factory, with the same prefixing and 0 or
    // -1 argument as createContent.
    if ((mServerUris.size() > 0) && (!uri.startsWith("http://")) && (!uri.startsWith("https://")))
    {
      String str = mServerUris.get(0) + uri;
      result = createContentNocache(str, 0);
    }
    else
    {
      result = createContentNocache(uri, -1);
    }

    return result;
  }
  
  /**
   * Deletes all cached data.
   */
  public void clearCache()
  {
    mCache.deleteAll(".");
  }

  /**
   * Cancel all requests.
   */
  public synchronized void cancelAll()
  {
    // Both cancels are issued to every known Content, whether or not it is currently downloading
    // or loading.
    for (Content c : mMemoryCache.values())
    {
      c.cancelDownload();
      c.cancelLoad();
    }
  }
  
  /**
   * Request Content to be downloaded (unless already cached) but not realized.
   *
   * @param uri Content URI.
   * @param listener Preferred listener.
   */
    
  public synchronized void requestDownload(final String uri, Object listener)
  {
    // Null or empty URIs are rejected before any Content is created, so no listener is registered
    // for them.
    if ((uri == null) || (uri.length() == 0))
    {
      Logger.logW(TAG, "Cannot request content. Undefined URI.");
    }
    else
    {
      Content content = createContent(uri);
      postRequestDownload(content, listener);
    }
  }
    
  /**
   * Request Content to be downloaded (unless already cached) and realized.
   *
   * @param uri Content URI.
   * @param listener Preferred listener.
   */

  protected synchronized void requestContent(final String uri, Object listener)
  {
    if ((uri == null) || (uri.length() == 0))
    {
      Logger.logW(TAG, "Cannot request content. Undefined URI.");
    }
    else
    {
      Content content = createContent(uri);
      postRequestRealize(content, listener);
    }
  }
  
  /**
   * Request Content to be downloaded (but from network every time) and realized (and cached afterwards).
   *
   * @param uri Content URI.
   * @param listener Preferred listener.
   */
  
  public synchronized void requestNocache(final String uri, Object listener)
  {
    if ((uri == null) || (uri.length() == 0))
    {
      Logger.logW(TAG, "Cannot request content. Undefined URI.");
    }
    else
    {
      Content content = createContentNocache(uri);
      postRequestNocache(content, listener);
    }
  }
    
  /**
   * Remove Content listener managed by the listener (given to requestContent).
   *
   * @param listener Preferred listener.
   * @param uri Content URI.
   * @param content Content that was earlier created with createContent or findContent, may be null.
   */

  public synchronized void releaseContent (final String uri, Object listener, Content content)
  {
    // When no Content is passed it is only looked up, never created, so releasing an unknown URI
    // does nothing.
    if ((content == null) && (uri != null) && (uri.length() > 0))
    {
      content = findContent(uri);
    }
      
    if (content != null)
    {
      content.release(listener);
    }
  }
  
  protected void postRequestDownload(final Content content, Object listener)
  {
    // The listener is added at once, but the decision runs later on the main looper under the
    // Content's lock. If a download is already running nothing more happens beyond the added
    // listener; a cached Content is reported ready without network access.
    if (content != null)
    {
      content.addDownloadListener(listener);
      
      // Start downloading content
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          synchronized (content)
          {
            if ((content.mUri == null) || (content.mUri.length() == 0))
            {
              // No URI given
              content.notifyOnContentRetrievalError();
            }
            else if (!content.isDownloading())
            {
              if (content.isCached())
              {
                content.notifyOnContentDownloadReady();
              }
              else
              {
                content.requestDownload();
              }
            }
          }
        }
      });
    }
  }
  
  protected void postRequestRealize(final Content content, Object listener)
  {
    // Same pattern as postRequestDownload, but for realized listeners: a ready Content notifies at
    // once; otherwise requestLoad is called, without checking isDownloading first.
    if (content != null)
    {
      content.addRealizedListener(listener);
      
      // Start loading content
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          synchronized (content)
          {
            if ((content.mUri == null) || (content.mUri.length() == 0))
            {
              // No URI given, that is an error but no HTTP request is needed
              content.notifyOnContentRetrievalError();
            }
            else if (content.isReady())
            {
              // Content available, caller can be notified immediately
              content.notifyOnContentReady();
            }
            else
            {
              content.requestLoad();
            }
          }
        }
      });
    }
  }
  
  protected void postRequestNocache(final Content content, Object listener)
  {
    // Always starts a download once posted, even for a cached or ready Content; only an empty mUri
    // short-circuits.
    if (content != null)
    {
      content.addRealizedListener(listener);
      
      // Start loading content
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          synchronized (content)
          {
            if ((content.mUri == null) || (content.mUri.length() == 0))
            {
              // No URI given, that is an error but no HTTP request is needed
              content.notifyOnContentRetrievalError();
            }
            else
            {
              content.requestDownload();
            }
          }
        }
      });
    }
  }
  
  //
  // Protected methods
  //

  protected abstract Content createContent (final String uri, int imageResourceId);

  /**
   * Counterpart used by createContentNocache, with the same 0 or -1 argument.
   */
  protected abstract Content createContentNocache(final String uri, int imageResourceId);

  //
  // Protected data
  //
  
  // TODO: Make private
  protected Context mContext;
  protected Handler mMainHandler = new Handler(Looper.getMainLooper());
  protected Cache mCache;
  
  /**
   * Only index 0 is used to resolve relative URIs in this class; getServerAddress exposes the
   * rest.
   */
  protected ArrayList<String> mServerUris = new ArrayList<String>();
  
  // Storage of content instances
  protected HashMap<String, Content> mMemoryCache = new HashMap<String, Content>();

} // class ContentManager
