/*
 * Loads a Content's cached bytes and realizes them on an AsyncTask background thread, then reports
 * completion on the UI thread through onContentLoadingFinished.
 */
package fi.solnotec.content;

import android.os.AsyncTask;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.IOException;

public class ContentLoader extends AsyncTask<Void, Void, Void>
{
  private static final String TAG = "ContentLoader";  // Log string constant
  
  private Content mContent = null;
  
  /**
   * Construction.
   * 
   * @param content Content to load from the cache.
   */

  protected ContentLoader(Content content)
  {
    mContent = content;
  }

  // ///////////////////////////////////////////////////////////////////////////
  //
  // Methods inherited from AsyncTask.
  //

  @Override
  protected Void doInBackground(Void... params)
  {
    Thread.currentThread().setName("AsyncTask: " + getClass().getName());
    
    try
    {
      // Holding the content's lock keeps the load from interleaving with the manager's posted
      // request handlers, which synchronize on the same object.
      synchronized (mContent)
      {
        byte[] data = mContent.loadCache();
        mContent.realize(data);
      }
    }
    catch (IOException exception)
    {
      // A failed cache read is only logged; onPostExecute still reports loading as finished.
      Logger.logE(TAG, Log.getStackTraceString(exception));
    }
    finally
    {
      Thread.currentThread().setName("AsyncTask: " + getClass().getName() + " (finished)");
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void dummy)
  {
    mContent.onContentLoadingFinished();
  }
}
