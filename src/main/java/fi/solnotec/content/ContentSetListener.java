/*
 * Callbacks through which a ContentSetManager reports retrieval start, progress, readiness and
 * error.
 */
package fi.solnotec.content;

public interface ContentSetListener
{
  public abstract void onContentSetRetrievalStarted();
  public abstract void onContentSetRetrievalProgress(int prg, int max);
  public abstract void onContentSetReady();
  public abstract void onContentSetRetrievalError();
}
