/*
 * Shows a vertical, scrollable list of index rows and decides which rows' images load first based
 * on which row is at the top of the scroll. Items are queued with addItem into a reusable pool of
 * IndexItemData entries. updateLayout then creates or refreshes one IndexItemView per entry, sums
 * their heights and seeds the scroll boundaries. As the user scrolls, onVerticalScrollChanged
 * moves the active index across row boundaries, and updateItemPriorities gives each nearby row an
 * image priority from its distance. When a downloaded image's height differs from the predicted
 * one, onImageReady corrects the stored heights and shifts scroll state so the active row stays
 * put. Callers set the inflater, then call clear, addItem or addItems, and updateLayout, in that
 * order.
 */
package com.melrelix.motorsports.content.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.content.subaru.SubaruItem;

import fi.solnotec.content.ImageContent;
import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Collection;

public class IndexScrollView 
    extends ScrollView 
    implements View.OnClickListener, ImageContentView.UpdateListener  {
    
    /**
     * Callbacks for row selection; in this class only onStorySelected is called, from onClick on a
     * thumbnail.
     */
    public interface OnItemSelectionListener {
        public void onStorySelected(SubaruItem item, int position);
        public void onImageLCSelected(SubaruItem item);
        public void onVideoLCSelected(SubaruItem item);
        public void on360VideoLCSelected(SubaruItem item);
    }
    
    /**
     * One pooled slot: the item it shows, its row view (created once and kept across clear), its
     * predicted pixel height, its list position and whether it carries the next-event badge.
     */
    private class IndexItemData {
        
        public SubaruItem subaruItem = null;
        public IndexItemView itemLayout = null;
        public int height = -1;
        public int position = -1;
        public boolean nextEvent = false;
        
        /**
         * Clears content but keeps the row view and position so the slot can be refilled without
         * inflating again; the view stays visible until the next updateLayout hides it.
         */
        public void reset() {
            if(itemLayout != null) {
                itemLayout.reset();
            }
            
            nextEvent = false;
            subaruItem = null;
            height = -1;
        }
        
        public void updateLayout() {
            if(itemLayout == null) {
                // Needs mInflater, so setLayoutInflater must come before the first layout; rows
                // are appended to the container in pool order, matching mItemData indices.
                itemLayout = (IndexItemView)mInflater.inflate(R.layout.index_item, null);
                itemLayout.setButtonOnClickListeners(IndexScrollView.this);
                mItemContainer.addView(itemLayout);
            }
            if(subaruItem != null)
            {


                LinearLayout itemTitleLayout = (LinearLayout)itemLayout.findViewById(R.id.item_title_layout);
                // Sponsor rows have no title text, so their title bar drops the gradient
                // background; other rows set it again because a reused view may have shown a
                // sponsor before.
                if(subaruItem.getItemType() == SubaruItem.Type.SPONSOR){
                   itemTitleLayout.setBackground(null);
                }else {

					 itemTitleLayout.setBackground(
							 getResources().getDrawable(R.drawable.index_item_title_background_gradient));

				}

                // Predicted height at full screen width, e.g. 1080 / 1.5 = 720; it feeds the
                // scroll boundaries until onImageReady corrects it.
                height = (int)(mScreenWidth / subaruItem.getCoverImageAspectRatio());
                
                // The listener is set again before setSubaruItem assigns the image URI, because
                // reset and onImageReady both clear it.
                itemLayout.setImageContentUpdateListener(IndexScrollView.this);
                itemLayout.setSubaruItem(subaruItem, position);
                itemLayout.setNextEvent(nextEvent);
                itemLayout.setLayoutParams(mScreenWidth, height);
                
                itemLayout.setVisibility(View.VISIBLE);
            } else {
                // Unfilled pool entries stay in the container but take no space.
                itemLayout.setVisibility(View.GONE);
            }
        }
    }
    
    
    private static final String TAG = "IndexScrollView";
    
    /**
     * Distance thresholds, in rows, that getPriorityAtDistance maps to priorities from 5 down to
     * 0.
     */
    private static final int CONTENT_RANGE_PREDOWNLOAD = 5;
    private static final int CONTENT_RANGE_INACTIVE = 6;
    private static final int CONTENT_RANGE_PRELOAD = 3;
    private static final int CONTENT_RANGE_RELEASE = 10;
    
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private LinearLayout mItemContainer = null;
    
    /**
     * Pool of slots; it grows as needed and is never shrunk here, so its size can exceed
     * mItemCount.
     */
    private ArrayList<IndexItemData> mItemData = new ArrayList<IndexItemData>(30);
    /**
     * Number of pool entries filled since the last clear; the filled entries are the first
     * mItemCount ones.
     */
    private int mItemCount = 0;
    private int mScreenWidth = 0;
    /**
     * Sum of the laid-out rows' heights, used to rebuild the next boundary when scrolling back off
     * the last row.
     */
    private int mItemsTotalHeight = 0;
    private int mScrollPosition = 0;
    /**
     * Scroll y at which the active row's bottom passes the top and activity moves to the next row;
     * -1 when there is no further boundary.
     */
    private int mScrollPositionNext = -1;
    /**
     * Scroll y below which activity moves back a row, i.e. the top of the active row; -1 while the
     * first row is active.
     */
    private int mScrollPositionPrev = -1;
    private int mActiveItemIndex = 0;
    
    private OnItemSelectionListener mSelectionListener = null;
    
    public IndexScrollView(Context context) {
        super(context);
        init(context);
    }

    public IndexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        
        mItemContainer = new LinearLayout(mContext);
        mItemContainer.setBackgroundResource(0);
        addView(mItemContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mItemContainer.setOrientation(LinearLayout.VERTICAL);
    }
    
    
    public void setLayoutInflater(LayoutInflater inflater) {
        mInflater = inflater;
    }
    
    public void clear() {
        for(IndexItemData itemdata : mItemData) {
            itemdata.reset();
        }
        
        // Scroll state is reset together with the pool, and the active row returns to the first.
        mItemCount = 0;
        mItemsTotalHeight = 0;
        mScrollPosition = 0;
        mScrollPositionNext = -1;
        mScrollPositionPrev = -1;
        mActiveItemIndex = 0;
    }
    
    public void addItem(SubaruItem item, boolean nextEvent) {
        if(item == null) return;
        
        IndexItemData data;
        // Reuses a free slot and its row view when one exists, otherwise grows the pool; the row
        // only appears after updateLayout.
        if(mItemCount < mItemData.size()) {
            data = mItemData.get(mItemCount);
        } else {
            data = createIndexItemData();
        }
        
        data.subaruItem = item;
        data.nextEvent = nextEvent;
        
        ++mItemCount;
    }
    
    public void addItems(Collection<SubaruItem> items) {
        for(SubaruItem item : items) {
            addItem(item, false);
        }
    }
    
    private IndexItemData createIndexItemData() {
        IndexItemData itemData = new IndexItemData();
        mItemData.add(itemData);
        return itemData;
    }
    
    public void updateLayout() {
        mScrollPosition = 0;
        mScrollPositionPrev = -1;
        mScrollPositionNext = -1;
        mItemsTotalHeight = 0;
        
        int index = 0;
        for(IndexItemData itemData : mItemData) {
            // The position is handed to the item view in its layout
            itemData.position = (itemData.subaruItem != null) ? index++ : -1;
            itemData.updateLayout();
            if(itemData.subaruItem != null) {
                mItemsTotalHeight += itemData.height;
                // The first filled row's height is the first boundary: with heights 600, 400 and
                // 500, next starts at 600 and the total is 1500.
                if(mScrollPositionNext == -1) {
                    mScrollPositionNext = itemData.height;
                }
            }
        }
        
        // Returning to the top matches the scroll fields reset above.
        scrollTo(0,0);
        
        // Forced so every nearby row has its priority applied even if the stored value already
        // matches.
        updateItemPriorities(true);
    }
    
    public void setOnItemSelectionListener(OnItemSelectionListener listener) {
        mSelectionListener = listener;
    }
    
    
    public void onResume() {
        // Reapplies every nearby row's priority regardless of its current value.
        updateItemPriorities(true);
    }
    
    
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Only vertical movement matters to row tracking.
        onVerticalScrollChanged(y);
    }
    
    
    protected void onVerticalScrollChanged(int y) {
        mScrollPosition = y;
        boolean activeItemChanged = false;
         
        // Advances one row per pass, so a fling across several rows is handled in one call. Trace
        // with heights 600, 400, 500: at y 650, prev becomes 600, the active index 1, and next 600
        // + 400 = 1000.
        while(mScrollPositionNext != -1 && mScrollPosition >= mScrollPositionNext) {
            if(mActiveItemIndex > 0) {
                mScrollPositionPrev += mItemData.get(mActiveItemIndex).height;
            } else {
                // Leaving the first row replaces the -1 with the first row's height.
                mScrollPositionPrev = mItemData.get(0).height;
            }
            ++mActiveItemIndex;
            activeItemChanged = true;
            // On the last pool entry there is no further boundary, so next becomes -1 and the loop
            // stops.
            if(mActiveItemIndex < mItemData.size()-1) {
                mScrollPositionNext += mItemData.get(mActiveItemIndex).height;
            } else {
                mScrollPositionNext = -1;
            }
            Logger.logD(TAG, 
                        "Active index = " + mActiveItemIndex + ", " + 
                        "scroll position (prev,this,next) = (" + mScrollPositionPrev + ", " + mScrollPosition + ", " + mScrollPositionNext + ")");
        }
        
        // Moves back one row per pass; continuing the trace, scrolling back to y 550 restores next
        // to 600, the active index to 0 and prev to -1.
        while(mScrollPositionPrev != -1 && mScrollPosition < mScrollPositionPrev) {
            if(mActiveItemIndex < mItemData.size()-1) {
                mScrollPositionNext -= mItemData.get(mActiveItemIndex).height;
            } else {
                // Coming off the last row, next was -1, so it is rebuilt as the total height minus
                // that row's height, which is the top of that row.
                mScrollPositionNext = mItemsTotalHeight - mItemData.get(mActiveItemIndex).height;
            }
            --mActiveItemIndex;
            activeItemChanged = true;
            if(mActiveItemIndex > 0) {
                mScrollPositionPrev -= mItemData.get(mActiveItemIndex).height;  
            } else {
                mScrollPositionPrev = -1;
            }
            Logger.logD(TAG,
                        "Active index = " + mActiveItemIndex + ", " + 
                        "scroll position (prev,this,next) = (" + mScrollPositionPrev + ", " + mScrollPosition + ", " + mScrollPositionNext + ")");
        }
        
       

        
        if(activeItemChanged) {
            updateItemPriorities(false);
        }
        
    }
    
         
    private void updateItemPriorities(boolean forceUpdate) {
        // Clamps the active index into the filled range; with no items it becomes 0 and the loop
        // below does nothing.
        mActiveItemIndex = Math.max(0, Math.min(mItemCount-1, mActiveItemIndex));
        // Visits rows from active − 9 to active + 10; the lowest one sits at distance 10, gets
        // priority 0 and is skipped, while rows outside the window keep whatever priority they
        // last had.
        int start = Math.max(0, Math.min(mItemCount, (mActiveItemIndex-CONTENT_RANGE_RELEASE+1)));
        int end   = Math.max(0, Math.min(mItemCount, (mActiveItemIndex+CONTENT_RANGE_RELEASE+1)));
        
        for(int n = start; n < end; ++n) {
            IndexItemData itemData = mItemData.get(n);
            if(itemData.subaruItem != null) {
                // Distance is measured from the row after the active one: with active 2, row 3
                // gets 5, rows 1, 2, 4 and 5 get 4, and rows 0 and 6 get 3.
                int distance = Math.abs((mActiveItemIndex+1)-n);
                int priority = getPriorityAtDistance(distance);
                if(priority > 0) {
                    // A slot never laid out gets its view now, and its height is added to the
                    // total.
                    if(itemData.itemLayout == null) {
                        itemData.updateLayout();
                        mItemsTotalHeight += itemData.height;
                    }
                    // Unless forced, an unchanged priority is not reapplied to the image view.
                    if(forceUpdate || itemData.itemLayout.getPriority() != priority) {
                        itemData.itemLayout.setPriority(priority);
                    }
                }
            }
        }
    }
    
    
    /**
     * Maps distance 0 to 5, 1–2 to 4, 3–4 to 3, 5 to 2, 6–9 to 1, and 10 or more to 0.
     */
    private int getPriorityAtDistance(int distance) {
        int priority = 0;
        if(distance >= CONTENT_RANGE_RELEASE) {
            priority = 0;
        } else if(distance >= CONTENT_RANGE_INACTIVE) {
            priority = 1;
        } else if(distance >= CONTENT_RANGE_PREDOWNLOAD) {
            priority = 2;
        } else if(distance >= CONTENT_RANGE_PRELOAD) {
            priority = 3;
        } else if(distance > 0) {
            priority = 4;
        } else { // distance == 0 -> current image
            priority = 5;
        }
        return priority;
    }


    @Override
    public void onClick(View view) {
        if(mSelectionListener == null) {
            return;
        }
        // The tags come from IndexItemView.setSubaruItem, which puts them on the thumbnail, the
        // only view given this listener.
        SubaruItem subaruItem = (SubaruItem)view.getTag();
        if(subaruItem == null) {
            Logger.logE(TAG, "Button click was registered, but the tag was not set up properly");
            return;
        }
        Integer rank = (Integer)view.getTag(R.id.tag_index_item_position);
        int position = rank;
        // Only thumbnail clicks are forwarded; other ids are ignored.
        switch(view.getId()) {
        case R.id.item_thumbnail:
            mSelectionListener.onStorySelected(subaruItem,position);
            break;
        default:
            break;
        }
    }

    
    @Override
    public void onImageReady(ImageContentView view, ImageContent content) {
        // Image has been loaded -> remove listener to prevent unnecessary events
        view.setImageContentUpdateListener(null);
        
        SubaruItem item = (SubaruItem)view.getTag();
        if(item == null) {
            Logger.logE(TAG, "Image was received, but the tag was not set up properly");
            return;
        }
        
        Bitmap bm = content.getBitmap();
        // Real height at full width, e.g. an 800 by 600 bitmap on a 1080-pixel screen gives ratio
        // 1.33 and height 810.
        float imageAspectRatio = (float)bm.getWidth() / (float)bm.getHeight();
        int imageHeight = (int)(mScreenWidth / imageAspectRatio);
        
        /* The layoutParams (required height) should be the same
         * before and after image download; if they're different, the scroll
         * position must be updated since we're changing the height of the scroll
         * view from the bottom.
         */
        ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
        // A negative height is one of the MATCH_PARENT or WRAP_CONTENT constants rather than a
        // pixel size, so no difference can be computed.
        if(viewLayoutParams.height < 0) {
            Logger.logW(TAG, "Warning: ImageView had unexpected layout height: " + viewLayoutParams.height);
        } else if(viewLayoutParams.height != imageHeight) {
            
            // Update image aspect ratio
            item.setCoverImageAspectRatio(imageAspectRatio);
            
            // The item now keeps the real ratio for later layouts; the difference adjusts the
            // total, e.g. 600 predicted and 810 actual gives 210.
            int heightDiff = imageHeight - viewLayoutParams.height;
            mItemsTotalHeight += heightDiff;
            
            int indexPosition = getIndexPosition(view);
            if(indexPosition != -1) {
                IndexItemData itemData = mItemData.get(indexPosition);
                itemData.height = imageHeight;
                // A change in the active row or above moves its bottom boundary, and a change
                // strictly above also moves the top boundary and the scroll offset. With active
                // row 3 and row 1 growing by 210, next, prev and scroll each gain 210, and
                // scrollBy keeps row 3 where it was on screen.
                if(indexPosition <= mActiveItemIndex) {
                    mScrollPositionNext += heightDiff;
                }
                if(indexPosition < mActiveItemIndex) {
                    mScrollPosition += heightDiff;
                    mScrollPositionPrev += heightDiff;
                    // Keep the active item in place on the screen
                    scrollBy(0, heightDiff);
                }
            }else {
                Logger.logE(TAG, "Could not find SubaruItem for view!");
            }
            
            // Scroll position changed -> update active item & scroll position
            onVerticalScrollChanged(mScrollPosition);
        }
    }
    
    
    @Override
    public void onImageDownloadRedirected(ImageContentView view, ImageContent content, String newUri) {
    }
    
    
    @Override
    public void onImageDownloadProgress(ImageContentView view, ImageContent content, int downloadedBytes, int totalBytes) {
    }
    
    
    @Override
    public void onImageRetrievalError(ImageContentView view, ImageContent content) { 
    }
    
    @Override
    public void onImageDestroy(ImageContentView view, ImageContent content) {
    }
    
    
    /**
     * Matches by object identity against the item in the view's tag and returns its pool index, or
     * -1 when no slot holds that item.
     */
    private int getIndexPosition(ImageContentView view) {
        int n = 0;
        SubaruItem item = (SubaruItem)view.getTag();
        for(IndexItemData itemdata : mItemData) {
            if(itemdata.subaruItem == item) {
                return n;
            }
            ++n;
        }
        return -1;
    }
    

    
}
