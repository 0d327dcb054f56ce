package com.melrelix.motorsports.content.parser.json;

import com.melrelix.motorsports.content.parser.ContentPage;

import org.json.JSONObject;

/**
 * Extends {@link com.melrelix.motorsports.content.parser.ContentPage}.<br/>
 * 
 * This class has the following variables: <br/>
 * {@link #TAG}<br/>
 * {@link #mPageSource}<br/>
 * {@link #mPageJSON}<br/>
 * <br/>
 * <br/>
 * Public methods: <br/>
 * {@link #setPageSource(Object)}<br/>
 * {@link #getPageSource()}<br/>
 * {@link #setParsedPage(JSONObject)}<br/>
 * {@link #getParsedPage()}<br/>
 *
 */

public class JSONPage extends ContentPage {
	
	private static final String TAG = "JSONPage";
	protected String mPageSource = null;
	protected JSONObject mPageJSON = null;
	
	/**
	 * the class constructor
	 */
	public JSONPage()
	{
		super();
	}
	
	/**
	 * TODO Describe this definition
	 */
	@Override
	public void setPageSource(Object pageSource) throws UnsupportedContentPageSource {
		// instanceof is false for null, so null is rejected too, and the source can never be reset
		// to null.
		if (pageSource instanceof String) {
			mPageSource = (String)pageSource;
		} else {
			throw new UnsupportedContentPageSource();
		}
	}
	
	/**
	 * TODO Describe this definition
	 */
	@Override
	public Object getPageSource() {
		return mPageSource;
	}
	
	/**
	 * Sets the JSON object for the current page to the 
	 * new page
	 * @param pageSource
	 */
	public void setParsedPage(JSONObject pageSource) {
		// This is independent of mPageSource; setting one does not update the other.
		mPageJSON = pageSource;
	}
	
	/**
	 * 
	 * @return parsed JSON object of the page
	 */
	public Object getParsedPage() {
		// The declared type is Object although the field holds a JSONObject, so callers must cast.
		return mPageJSON;
	}

}
