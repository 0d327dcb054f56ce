/*
 * Coordinates retrieval of a whole set of content and reports aggregate events to a single
 * ContentSetListener. requestContentSet posts to the main looper either a start notification
 * followed by the subclass's doRequestContentSet, or a ready notification when the set is already
 * marked ready. Readiness is held in mIsContentReady, which this class only ever clears; the
 * notify methods are public and do nothing while no listener is set.
 */
package fi.solnotec.content;

import android.content.Context;
import android.os.Handler;

public abstract class ContentSetManager
{
  protected Context mContext = null;
  protected boolean mIsContentReady = false;
  protected ContentSetListener mListener = null;
  
  protected abstract void doRequestContentSet();
  
  public ContentSetManager(Context context)
  {
    mContext = context;
  }

  
  public boolean isContentSetReady()
  {
    return mIsContentReady;
  }
  

  public void clearContentSet()
  {
    mIsContentReady = false;
  }

  public void deleteContentSet()
  {
  }
  

  /**
   * Replaces any earlier listener; only one is kept.
   */
  public void setContentSetListener(ContentSetListener listener)
  {
    mListener = listener;
  }
  
  public void requestContentSet()
  {
    // Both branches post rather than call directly, so the listener is notified asynchronously on
    // the main thread even when the set is already ready.
    if (!isContentSetReady())
    {
      Handler handler = new Handler(mContext.getMainLooper());
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          notifyContentSetRetrievalStarted();  // Inform UI thread
          doRequestContentSet();               // Child decides how content set is requested
        }
      });
    }
    else
    {
      Handler handler = new Handler(mContext.getMainLooper());
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          notifyContentSetReady();
        }
      });
    }
  }
  
  protected void checkContentSet()
  {
    // Unlike requestContentSet, this notifies synchronously on the calling thread, and does
    // nothing when the set is not ready.
    if (isContentSetReady())
    {
      notifyContentSetReady();
    }
  }
  
  //
  // Callbacks (aggregated events to UI)
  //
  public void notifyContentSetRetrievalStarted()
  {
    if (mListener != null)
    {
      mListener.onContentSetRetrievalStarted();
    }
  }
  
  public void notifyContentSetRetrievalProgress(int prg, int max)
  {
    if (mListener != null)
    {
      mListener.onContentSetRetrievalProgress(prg, max);
    }
  }
  
  public void notifyContentSetReady()
  {
    if (mListener != null)
    {
      mListener.onContentSetReady();
    }
  }
  
  public void notifyContentSetRetrievalError()
  {
    if (mListener != null)
    {
      mListener.onContentSetRetrievalError();
    }
  }
}
