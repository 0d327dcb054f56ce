package com.melrelix.motorsports.content.parser;

import fi.solnotec.log.Logger;

/**
 * A content group that represents a whole page with a page source.
 */
public abstract class ContentPage extends ContentGroup {

  // Holds the ContentPage tag
  protected static final String TAG = "ContentPage";
	
	public ContentPage() {
		super();
    Logger.logD(TAG, "ContentPage()");
	}
	
	/**
	 * TODO Describe this definition
	 */
  public abstract Object getPageSource();
  /**
   * TODO Description here
   * 
   * Unsupported content page source
   */
  public class UnsupportedContentPageSource extends Exception {

    static final long serialVersionUID = 1L;

    /**
     * This is a non-static inner class, so creating one needs an enclosing ContentPage instance.
     */
    public UnsupportedContentPageSource() {
      super("Unsupported Content Page source");
    }

  }
  /**
   * TODO Description here
   * @throws UnsupportedContentPageSource
   */
  public abstract void setPageSource(Object pageSource) 
      throws UnsupportedContentPageSource;
}
