/*
 * Keeps the downloaded bytes for a URI in memory unchanged: realize stores them and unrealize
 * drops them. The notify methods forward base-class events to RawContent listeners. Unlike the
 * image and XML content types, they answer false when the listener is of another type.
 */
package fi.solnotec.content;

import java.io.File;

public class RawContent extends Content {
	private static final String TAG = "RawContent";
	
	/**
	 * Holds the very array passed to realize, and getBytes returns that same array, so a change
	 * made by one caller is seen by every user of this content.
	 */
	private byte[] mBytes = null;
	
	public interface UpdateListener {
		void onRawDownloadProgress(RawContent content, int downloaded_kb, int total_kb);
		boolean onRawContentDownloadReady(RawContent content);
		boolean onRawContentReady(RawContent content);
		boolean onRawContentRetrievalError(RawContent content);
		void onRawDownloadRedirected(RawContent content, String url);
	}

	public RawContent(
			RawContentManager manager, String uri, File cacheFile) {
		super(manager, uri, cacheFile);
	}

	@Override
	public boolean isReady() {
		return mBytes != null;
	}
	
	public byte[] getBytes() {
		return mBytes;
	}
	
	@Override
	protected boolean realize(byte[] data) {
		// Null data keeps any bytes already held, so the result reports whether bytes exist at
		// all.
		if (data != null) {
			mBytes = data;
		}
		return mBytes != null;
	}
	
	@Override
	protected void unrealize() {
		// Only drops the reference, so an array already handed out by getBytes stays usable by its
		// holder.
		mBytes = null;
	}
	
	@Override
	protected synchronized void notifyOnContentDownloadProgress(Object l, int downloaded_kb, int total_kb) {
		if (l instanceof UpdateListener) ((UpdateListener)l).onRawDownloadProgress(RawContent.this, downloaded_kb, total_kb);
	}
	
	@Override
	protected synchronized void notifyOnContentDownloadRedirected(Object l, String url) {
		if (l instanceof UpdateListener) ((UpdateListener)l).onRawDownloadRedirected(RawContent.this, url);
	}
	
	@Override
	protected synchronized boolean notifyOnContentDownloadReady(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onRawContentDownloadReady(RawContent.this);
		// Listeners of another type give false here and in the two methods below.
		return false;
	}
	@Override
	protected synchronized boolean notifyOnContentReady(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onRawContentReady(RawContent.this);
		return false;
	}
	@Override
	protected synchronized boolean notifyOnContentRetrievalError(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onRawContentRetrievalError(RawContent.this);
		return false;
	}
}
