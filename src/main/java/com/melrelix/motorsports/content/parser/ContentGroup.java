package com.melrelix.motorsports.content.parser;

import fi.solnotec.log.Logger;

import java.util.ArrayList;

/**
 * Derived form the super class {@link ContentItem}.<br/>
 * {@link #mContentItems} is its members.<br/>
 * This class is abstract.<br/>
 * <b>Public methods:</b><br/>
 * {@link #setContentItems(ArrayList)}<br/>
 * {@link #getContentItems()}<br/>
 * {@link #getContentItemAt(int)}<br/> 
 * {@link #removeContentItemAt(int)}<br/>
 */
public abstract class ContentGroup extends ContentItem {

  // Holds the ContentGroup tag
  protected static final String TAG = "ContentGroup";
  // Holds the ContentGroup list
  protected ArrayList<? extends ContentItem> mContentItems = 
                            new ArrayList<ContentItem>();

  /**
   * Constructor; logs the creation of the group
   */
  public ContentGroup() {
    Logger.logD(TAG, "ContentGroup()");
  }

  /**
   * 
   * @param contentItems
   * This method sets the content list for this content group.
   * If contentItems is null an empty content list is set.
   */
  public void setContentItems(ArrayList<? extends ContentItem> contentItems) {
    if (contentItems != null) {
      // The caller's list itself is stored, so later changes made through either reference are
      // shared.
      mContentItems = contentItems;
    } else {
      // Null is replaced by a fresh empty list, so the getters and index methods never see a null
      // list.
      mContentItems = new ArrayList<ContentItem>();
    }
  }
  
  /**
   * 
   * @return array listing content items
   */
  public ArrayList<? extends ContentItem> getContentItems() {
    return mContentItems;
  }
  
  /**
   * 
   * @param index
   * @return type ContentItem
   * This method returns the ContentItem in a group by index
   */
  public ContentItem getContentItemAt(int index) {
    // Throws IndexOutOfBoundsException unless 0 <= index < size.
    return mContentItems.get(index);

  }
  
  /**
   * Removes the ContentItem at the given index
   * @param index
   */
  public void removeContentItemAt(int index) {
    // Later items shift down by one, so indexes read before this call no longer match.
    mContentItems.remove(index);
  }

}
