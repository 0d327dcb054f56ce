package com.melrelix.motorsports.content.parser;

/**
 * The base class for content items.
 * Provdes log tag reference.
 */
public abstract class ContentItem {

  // Holds the ContentItem tag
  protected static final String TAG = "ContentItem";

}
