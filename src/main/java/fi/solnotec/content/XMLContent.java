/*
 * Parses downloaded bytes into a DOM Document through XmlUtil and keeps it until unrealize.
 * realize turns any parse exception into a logged failure that leaves no document. As a result,
 * both isReady and the result of realize reflect whether the last non-null data parsed. The notify
 * methods forward base-class events to XMLContent listeners and answer true for listeners of any
 * other type.
 */
package fi.solnotec.content;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XMLContent extends Content {
	private static final String TAG = "XmlContent";
	
	/**
	 * Protected so subclasses can read or replace the parsed tree; null means nothing is parsed.
	 */
	protected Document mDocument = null;
	
	public interface UpdateListener {
		void onXmlContentDownloadProgress(XMLContent content, int downloaded_kb, int total_kb);
		boolean onXmlContentDownloadReady(XMLContent content);
		boolean onXmlContentReady(XMLContent content);
		boolean onXmlContentRetrievalError(XMLContent content);
		void onXmlContentDownloadRedirected(XMLContent content, String url);
	}

	public XMLContent(
			XMLContentManager manager, String uri, File cacheFile) {
		super(manager, uri, cacheFile);
	}

	@Override
	public boolean isReady() {
		return mDocument != null;
	}
	
	public Document getDocument() {
		return mDocument;
	}
	
	@Override
	protected boolean realize(byte[] data) {
		// Null data leaves the current document as it is.
		if (data != null) {
			
			try {
				mDocument = XmlUtil.parseXML(new ByteArrayInputStream(data));
				
			} catch (ParserConfigurationException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
				mDocument = null;
				
			} catch (Exception e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
				mDocument = null;
			}
		}
		return mDocument != null;
	}
	
	@Override
	protected void unrealize() {
		// Unlike an image there is nothing to recycle; dropping the reference is all that
		// unrealize does.
		mDocument = null;
	}

	@Override
	protected synchronized void notifyOnContentDownloadProgress(Object l, int downloaded_kb, int total_kb) {
		if (l instanceof UpdateListener) ((UpdateListener)l).onXmlContentDownloadProgress(XMLContent.this, downloaded_kb, total_kb);
	}
	@Override
	protected synchronized void notifyOnContentDownloadRedirected(Object l, String url) {
		if (l instanceof UpdateListener) ((UpdateListener)l).onXmlContentDownloadRedirected(XMLContent.this, url);
	}
	@Override
	protected synchronized boolean notifyOnContentDownloadReady(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onXmlContentDownloadReady(XMLContent.this);
		// Listeners of another type give true here and in the two methods below.
		return true;
	}
	@Override
	protected synchronized boolean notifyOnContentReady(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onXmlContentReady(XMLContent.this);
		return true;
	}
	@Override
	protected synchronized boolean notifyOnContentRetrievalError(Object l) {
		if (l instanceof UpdateListener) return ((UpdateListener)l).onXmlContentRetrievalError(XMLContent.this);
		return true;
	}
}
