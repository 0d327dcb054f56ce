/*
 * Downloads one Content's data on an AsyncTask background thread, following redirects and falling
 * back to further server addresses, and records the outcome as a ContentStatus in result.
 * doInBackground loops, building a fresh AndroidHttpClient for each attempt and calling
 * executeDownload, which returns true only when the download URI was changed and another attempt
 * is needed. On a 200 response processHttpOK either streams the body to the cache file or reads it
 * into memory and realizes it, reporting progress to the Content on the UI thread through the
 * ProgressListener callback. onPostExecute or onCancelled then tells the Content that downloading
 * has finished.
 */
package fi.solnotec.content;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;
import fi.solnotec.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Asynchronous task for downloading contents from the network.
 */

public class ContentDownloader extends AsyncTask<Void, Integer, Void> implements FileUtils.ProgressListener
{
  /**
   * Passed as the wait limit to each ConnectionStatusMonitor.waitConnection call; the wait is
   * repeated until a connection is reported or the task is cancelled.
   */
  private static final int CONNECTION_RETRY_TIMEOUT_MS = 3000; // (milliseconds)
  /**
   * mRedirectCount counts every 301 and 302 across attempts, so the 21st redirect ends the
   * download with HTTP_ERROR.
   */
  private static final int MAX_REDIRECTS = 20;

  public static final String TAG = "ContentDownloader"; // Log string constant
  
  /**
   * Last request and response, kept public so callers can inspect them after the task;
   * getErrorMessage reads response when the result is HTTP_ERROR.
   */
  public HttpUriRequest request = null;
  public HttpResponse response = null;
  /**
   * Status code of the most recent response, 0 until one arrives.
   */
  public int statuscode = 0;
  /**
   * Outcome of the task; stays PENDING until doInBackground or onCancelled overwrites it.
   */
  public ContentStatus result = ContentStatus.PENDING;
  
  private Content mContent = null;
  private int mRedirectCount = 0;
  
  /**
   * Construction.
   * 
   * @param content Content to fetch data for.
   */
  
  public ContentDownloader (Content content)
  {
    mContent = content;
  }
    
  //
  // AsyncTask methods
  //
  
  /**
   * {@inheritDoc}
   */
  
  @Override
  protected Void doInBackground(Void... dummy)
  {
    if (mContent != null)
    {
    	
      // The name identifies the pooled worker thread while this task runs, and the suffix set at
      // the end marks it as finished.
      Thread.currentThread().setName("AsyncTask: " + getClass().getName());
    
      AndroidHttpClient httpClient = null;
      
      boolean retry = true;

      // Each pass uses a new client against the current mContent.mDownloadUri; a pass asks for
      // another only after a redirect or a switch to the next server address.
      while (retry)
      {
        try
        {
          httpClient = AndroidHttpClient.newInstance(ContentManager.getUserAgent());
          retry = executeDownload(httpClient);
        }
        catch (ConnectException exception)
        {
          // ConnectException is a SocketException, so this clause must stay before the
          // SocketException clause to get its own status.
          result = ContentStatus.CONNECTION_REFUSED;
          retry = false;
          Logger.logE(TAG, Log.getStackTraceString(exception));
        }
        catch (SocketException exception)
        {
          // TODO: Socket timeout may not indicate a full server failure. Some caller may
          // want to know if there was no server or poor connectivity.
          result = ContentStatus.SOCKET_TIMEOUT;
          retry = false;
          Logger.logW(TAG, "Socket exception: "+ exception.getMessage() + ", uri = " + mContent.mUri);
        }
        catch (SocketTimeoutException exception)
        {
          // SocketTimeoutException and ConnectTimeoutException are not SocketExceptions, so they
          // reach their own clauses; they must stay before the general IOException clause.
          result = ContentStatus.SOCKET_TIMEOUT;
          retry = false;
          Logger.logW(TAG, "Socket timeout, uri =  " + mContent.mUri);
        }
        catch (ConnectTimeoutException exception)
        {
          result = ContentStatus.CONNECTION_TIMEOUT;
          retry = false;
          Logger.logW(TAG, "Connect timeout, uri =  " + mContent.mUri);
        }
        catch (IllegalStateException exception)
        {
          // Unchecked, so it is caught separately from the IOException catch-all, but mapped to
          // the same INTERNAL_ERROR.
          result = ContentStatus.INTERNAL_ERROR;
          retry = false;
          Logger.logW(TAG, "Illegal state, uri =  " + mContent.mUri + " " + exception.toString());
        }
        catch (IOException exception)
        {
          result = ContentStatus.INTERNAL_ERROR;
          retry = false;
          Logger.logE(TAG, Log.getStackTraceString(exception));
        }
        finally
        {
          // The client is closed after every attempt, success or failure, so a retry never reuses
          // it.
          if (httpClient != null)
          {
            httpClient.close();
            httpClient = null;
          }
        }
      }
      
      Thread.currentThread().setName("AsyncTask: " + getClass().getName() + " (finished)");
    }
    else
    {
      // Without a Content there is no URI and no callback target; only result records the failure.
      Logger.logW(TAG, "Warning! Could not make HTTP request, Content was not defined");
      result = ContentStatus.INTERNAL_ERROR;
    }
      
    return null;
  }
  
  /**
   * Makes one request attempt against mContent.mDownloadUri and sets result. Returns true only
   * when mDownloadUri has been replaced by a redirect Location or the next server address, so
   * doInBackground should try again. Network exceptions propagate to doInBackground's handlers.
   */
  private boolean executeDownload(AndroidHttpClient httpClient) throws IOException
  {
    // Make sure Content has valid URI
    if (mContent.mDownloadUri == null)
    {
      Logger.logW(TAG, "Warning! Could not make HTTP request, URI was not defined");
      result = ContentStatus.UNDEFINED_URI;
    }
    else
    {
      // Make sure Content URI has a valid host
      Uri uri = Uri.parse(mContent.mDownloadUri);
      // A relative string such as "a/b.png" parses without a host and is rejected here, before any
      // network wait.
      if (uri.getHost() == null)
      {
        Logger.logW(TAG, "Warning! Could not make HTTP request, Host was not defined for URI: " + mContent.mDownloadUri);
        result = ContentStatus.INVALID_URI;
      }
      else
      {
        // Wait for a network connection until it is available or the task is cancelled
        do
        {
          // When no connection is reported the body is skipped and the loop re-checks
          // cancellation, so the task keeps waiting until the network appears or it is cancelled.
          if (ConnectionStatusMonitor.waitConnection(CONNECTION_RETRY_TIMEOUT_MS, 1))
          {
            // Make HTTP request and retrieve response
            request = mContent.createRequest();
            response = httpClient.execute(request);
            
            // Cancellation during the blocking execute is checked before the response is read.
            if (isCancelled())
            {
              result = ContentStatus.CANCELLED;
              return false;
            }

            // Read response
            statuscode = response.getStatusLine().getStatusCode();
            
      	    if (statuscode != HttpStatus.SC_OK)
            {
      	      Logger.logW(TAG, "HTTP response (" + statuscode + "): " + response.getStatusLine().getReasonPhrase() + ", url = " + request.getRequestLine().getUri().toString());
            }
      	    
            // 200 reads the body; 401 and any unlisted code end the task; 301 or 302 with a
            // Location header retries at that address; 404 and a redirect lacking Location fall
            // through to the next server address.
            switch (statuscode)
            {
              case HttpStatus.SC_OK:
                return processHttpOK();

              case HttpStatus.SC_UNAUTHORIZED:
                result = ContentStatus.UNAUTHORIZED;
                return false;

              case HttpStatus.SC_MOVED_PERMANENTLY:
              case HttpStatus.SC_MOVED_TEMPORARILY:
                if (++mRedirectCount > MAX_REDIRECTS)
                {
                  // A redirect loop
                  result = ContentStatus.HTTP_ERROR;
                  return false;
                }
                if (response.containsHeader("Location"))
                {
                  // Only the download URI changes; mUri keeps the requested address, which lets
                  // onPostExecute detect that a redirect happened.
                  mContent.mDownloadUri = response.getFirstHeader("Location").getValue();
                  Logger.logD(TAG, "HTTP response (" + statuscode + "): " + response.getStatusLine().getReasonPhrase() + ", url = " + mContent.mDownloadUri);
                  return true;
                }
                Logger.logW(TAG, "HTTP response (" + statuscode + "): " + response.getStatusLine().getReasonPhrase() + ", 'Location' header missing");
                break;

              case HttpStatus.SC_NOT_FOUND:
                break;

              default:
                result = ContentStatus.HTTP_ERROR;
                return false;
            }

            // Try the next server address, if any
            String nextServerAddress = mContent.getNextServerAddress();
            // For example, a 404 from the first server switches to the address returned here and
            // retries; once getNextServerAddress returns null the result is HTTP_NOT_FOUND.
            if (nextServerAddress != null)
            {
              mContent.mDownloadUri = nextServerAddress;
              return true;
            }
            result = ContentStatus.HTTP_NOT_FOUND;
            return false;
          }
        }
        while (!isCancelled());

        // Reached only when the wait loop ends because the task was cancelled.
        result = ContentStatus.CANCELLED;
      }
    }

    return false;
  }
  
  /**
   * Consumes a 200 response body and always returns false, so doInBackground stops after it
   * whatever result it leaves.
   */
  private boolean processHttpOK() throws IOException
  {
    // Set first and overwritten only by the failure and cancel branches, so a body that needs no
    // handling still ends as OK.
    result = ContentStatus.OK;

    InputStream is = null;
    FileOutputStream os = null;

    try
    {
      final HttpEntity entity = response.getEntity();
      is = entity.getContent();
      
      if (isCancelled())
      {
        result = ContentStatus.CANCELLED;
      }
      else
      {
        // TODO: Consider BufferedInputStream (less JNI calls, less garbage)
        // TODO: Consider ByteArrayBuffer (optional memory allocation strategy!)
        int contentLength = (int)entity.getContentLength();
        int progress = -1;

        // Unknown content length is reported as -1
        if (contentLength < 0)
        {
          // Any negative length is normalized to -1, which is passed on as the maximum in progress
          // updates.
          contentLength = -1;
        }

        File file = mContent.getCacheFile();
        progress = 0;
        // Reports 0 of contentLength before any byte is read, so the Content sees the download
        // start even for an empty body.
        onProgressUpdate(progress, contentLength);

        // Save content to a file (completely before reading it).
        // A Content instance can be retrieved with a file without parsing it (without using CPU).
        if ((file != null) && (mContent.getRealizedListenerCount() == 0))
        {
          // Save content to file
          os = new FileOutputStream(file);
          progress  = FileUtils.saveFully(is, os, this, contentLength);

          // A negative return from saveFully counts as an interrupted transfer, and the partial
          // file is deleted so no truncated copy stays in the cache.
          if (progress < 0)
          {
            result = ContentStatus.SOCKET_TIMEOUT;
            file.delete();
          }

          // Checked after the copy, so cancellation overrides the status set above.
          if (isCancelled())
          {
            result = ContentStatus.CANCELLED;
          }
        }
        else if (mContent.getRealizedListenerCount() > 0)
        {
          // Read content completely (i.e. to memory) before realizing it.
          byte[] data = FileUtils.readFully(is, this, contentLength);
    
          if (!isCancelled())
          {
            // TODO: Have we received content already in some other ways?
            if (!mContent.isReady())
            {
              // Only data that realize accepts is written to the cache; rejected data gives
              // INVALID_RESPONSE_CONTENT and leaves the cache untouched. If the Content was
              // already ready, the data is dropped and result stays OK.
              if (mContent.realize(data))
              {
                mContent.saveCache(data);
              }
              else
              {
                result = ContentStatus.INVALID_RESPONSE_CONTENT;
              }
            }
          }
          else
          {
            result = ContentStatus.CANCELLED;
          }
        }
      }
    }
    finally
    {
      // Each stream is closed on its own, so a failure closing one still closes the other; close
      // errors are logged, not rethrown, and result is left as it was.
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException exception)
        {
          Logger.logE(TAG, Log.getStackTraceString(exception));
        }
      }
      
      if (os != null)
      {
        try
        {
          os.close();
        }
        catch (IOException exception)
        {
          Logger.logE(TAG, Log.getStackTraceString(exception));
        }
      }
    }

    return false;
  }
  
  //
  // ProgressListener interface methods
  //

  @Override
  public boolean onProgressUpdate (int progress, int maxprogress)
  {
    // Returns false and publishes nothing once the task is cancelled; otherwise publishProgress
    // hands the pair to onProgressUpdate(Integer...) on the UI thread.
    boolean result = false;

    if (!isCancelled())
    {
      publishProgress(progress, maxprogress);
      result = true;
    }

    return result;
  }

  @Override
  public void onProgressUpdate (Integer... values)
  {
    // Values arrive as the pair (progress, maxprogress) published by the method above.
    mContent.onContentDownloadProgress(values[0], values[1]);
  }  
  
  @Override
  protected void onPostExecute (Void result)
  {
    if (mContent != null)
    {
      // Check if the content server used a redirect and use that URI if so
      if (mContent.mDownloadUri != null && !mContent.mDownloadUri.equals(mContent.mUri))
      {
        mContent.onContentDownloadRedirected(mContent.mDownloadUri);
      }
      
      mContent.onContentDownloadingFinished();
    }
  }
  
  @Override
  protected void onCancelled()
  {
    //
    // NOTE: onPostExecute or onCancelled is called after doInBackground (completed or cancelled).
    //
    
    result = ContentStatus.CANCELLED;

    // Cancellation still sends the finished callback but skips the redirect report made in
    // onPostExecute.
    if (mContent != null)
    {
      mContent.onContentDownloadingFinished();
    }
  }
  
  //
  // Accessor methods
  //
  
  public String getErrorMessage()
  {
    String result;
    
    if (this.result == ContentStatus.HTTP_ERROR)
    {
      // Every path that sets HTTP_ERROR has already assigned response, so the status code can be
      // appended, e.g. "HTTP error (503)".
      result = this.result.description + " (" + response.getStatusLine().getStatusCode() + ")";
    }
    else
    {
      result = this.result.description;
    }

    return result;
  }

} // class ContentDownloader
