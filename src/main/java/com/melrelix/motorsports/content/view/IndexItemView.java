/*
 * Fills one index row from a SubaruItem: a title, up to three stacked subtitle slots backed by
 * view stubs, a full-width cover image whose height follows the item's aspect ratio, and a row of
 * media-type icons. setSubaruItem drives the fill. It places subtitles in slot order (date,
 * location, car info), hides the rest, and tags the image view with the item and its list position
 * so click and image-ready handlers can find them. Screen width is read from the default display
 * once and shared by all instances through a static field. reset undoes the per-item state so the
 * same view can be reused for another item. The child views are looked up in onFinishInflate, so
 * the view must be inflated from a layout containing them before the other methods run.
 */
package com.melrelix.motorsports.content.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.SubaruApplication;
import com.melrelix.motorsports.content.subaru.SubaruItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class IndexItemView extends RelativeLayout {

    private static final String TAG = "IndexItem";
    
    /* Static formatter for date labels */
    private static DateFormat coverDateFormatter = null;
    /**
     * Cached screen width in pixels, shared by all rows; -1 means not yet read, so only the first
     * init queries the display.
     */
    private static int mScreenWidth = -1;
    
    
    private Context mContext = null;
    private ImageContentView mImageView = null;
    private LinearLayout mLCIconContainer = null;
    
    public IndexItemView(Context context) {
        super(context);
        init(context);
    }

    public IndexItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        
        if(coverDateFormatter == null) {
            coverDateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        }
        
        if(mScreenWidth == -1) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            mScreenWidth = size.x;
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // These lookups need the inflated children, so they run here rather than in init; reset,
        // setSubaruItem and the priority methods all depend on both fields being set.
        mImageView = (ImageContentView)findViewById(R.id.item_thumbnail);
        mLCIconContainer = (LinearLayout)findViewById(R.id.index_item_lc_icon_container);
    }
    
    /**
     * Resets this item view, removing all throttleable content.
     */
    protected void reset() {
        // Clears everything setSubaruItem attached (the item tag, the next-event badge, the media
        // icons, the image URI and its listener) so a reused row shows no stale content and sends
        // no stale callbacks.
        setTag(null);
        setNextEvent(false);
        mLCIconContainer.removeAllViews();
        mImageView.setImageContentURI("");
        mImageView.setImageContentUpdateListener(null);
    }
    
    /* 
     * Allows other classes to specify the image element's width and height.
     * Use this if your image does not necessarily fit the aspect ratio the parent layout
     * rows indicate, and want to change the layout to fit the image better.
     */
    public void setLayoutParams(int width, int height) {
        mImageView.setLayoutParams(width, height);
    }
    
    public void setSubaruItem(SubaruItem item, int position) {
        // A null item leaves the row's previous content untouched.
        if(item == null) return;
        
        setTag(item);
        
        if(item.getItemType() == SubaruItem.Type.SPONSOR) {
            setTitle("");
        } else {
            setTitle(item.getTitle());
        }
        
        // Slots are filled from 0 upward in the order date, location, car info, so an item with a
        // cover date and car info but no city gets the date in slot 0, car info in slot 1 and slot
        // 2 hidden.
        int subtitleIndex = 0;
        // A date range takes precedence over a single cover date; at most one date subtitle is
        // shown.
        if(item.hasCoverDateRange()) {
            setCoverDateRange(subtitleIndex++, item.getEventStartDate(), item.getEventEndDate());
        } else if(item.hasCoverDate()) {
            setCoverDate(subtitleIndex++, item.getCoverDate());
        }
        
        if(item.hasEventLocationCity()) {
            setLocation(subtitleIndex++, 
                        item.getEventLocationCity(),
                        item.getEventLocationState(),
                        item.getEventLocationCountry());
        }
        
        if(item.hasCarInfo()) {
            TextView subtitle = showSubtitle(subtitleIndex++);
            if(subtitle != null) {
                if(item.hasRacerNumber()) {
                    // The racer number is only ever appended to car info, e.g. number 7 adds " #7"
                    // after the car info.
                    subtitle.setText(item.getCarInfo() + " #" + item.getRacerNumber());
                } else {
                    subtitle.setText(item.getCarInfo());
                }
            }
        }
        
        // Hide unused subtitles
        for(int n = subtitleIndex; n < 3; ++n) {
            hideSubtitle(n);
        }
        
        if(item.hasCoverImagePath()) {
            // Height keeps the cover's aspect ratio at full screen width: a 1080-pixel screen and
            // a 1.5 ratio request 1080 by 720.
            mImageView.setLayoutWidthRequest(mScreenWidth, (int)(mScreenWidth / item.getCoverImageAspectRatio()));
            mImageView.setImageContentURI(item.getCoverImagePath());
        }
        
        // Each media type adds an icon only when its count is positive; regular and YouTube videos
        // share one icon, and since single and multi drawables are the same resource, the count
        // only decides whether the icon appears.
        addLCIcon(item.getImageCount(), R.drawable.media_type_image, R.drawable.media_type_image);
        addLCIcon(item.getVideoCount()+item.getYoutubeVideoCount(), R.drawable.media_type_video, R.drawable.media_type_video);
        addLCIcon(item.get360VideoCount(), R.drawable.media_type_360, R.drawable.media_type_360);
        
        // Attach the subaru item and item position as the tag of the image view
        mImageView.setTag(item);
        // IndexScrollView reads both tags back in onClick and onImageReady; the position uses its
        // own key so it does not replace the item tag.
        mImageView.setTag(R.id.tag_index_item_position, position);
        
    }
    
    
    /**
     * Sets the nextevent label active or inactive.
     * If active == false, the nextevent label is hidden. 
     */
    public void setNextEvent(boolean active) {
        if(active) {
            // Before first use the badge is still a ViewStub; making a stub visible inflates it,
            // after which it is found under its inflated id instead.
            View nextevent = findViewById(R.id.index_item_nextevent_stub);
            if(nextevent == null) {
                nextevent = findViewById(R.id.index_item_nextevent);
            }
            if(nextevent != null) {
                nextevent.setVisibility(View.VISIBLE);
            }
        } else {
            // Only an inflated badge is hidden; a stub never inflated shows nothing, so it is left
            // as is.
            View nextevent = findViewById(R.id.index_item_nextevent);
            if(nextevent != null) {
                nextevent.setVisibility(View.GONE);
            }
        }
    }
    
    public void setTitle(String title) {
        TextView titleTextView = (TextView)findViewById(R.id.item_title);
        // A null or empty title collapses the title view so it takes no space, as happens for
        // sponsor items.
        if(title == null || title.length() == 0) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }
    }
    
    public void setCoverDate(int subtitleIndex, Date date) {
        TextView dateTextView = showSubtitle(subtitleIndex);
        // A null date hides the slot that showSubtitle has just made visible.
        if(date != null) {
            dateTextView.setText(SubaruApplication.getDateString(date));
        	dateTextView.setVisibility(View.VISIBLE);
        } else {
            dateTextView.setVisibility(View.GONE);
        }
    }
    
    public void setCoverDateRange(int subtitleIndex, Date startdate, Date enddate) {
        TextView dateTextView = showSubtitle(subtitleIndex);
        dateTextView.setText(SubaruApplication.getDateString(startdate, enddate));
        dateTextView.setVisibility(View.VISIBLE);
    }
    
    public void setLocation(int subtitleIndex, String city, String state, String country) {
        TextView locationTextView = showSubtitle(subtitleIndex);
        
        // Builds e.g. "Portland, OR" from city Portland, state OR, country USA: the state is
        // skipped when it equals the country, and the country is skipped when blank or when it is
        // USA or United States in any letter case.
        String locationText = "";
        if(city != null) {
            locationText += city;
        }
        if(state != null && !state.equals(country)) {
            locationText += ", " + state;
        }
        if(country != null && country.trim().length() > 0 && !country.equalsIgnoreCase("USA") && !country.equalsIgnoreCase("United States")) {
            locationText += ", " + country;
        }
        
        // If nothing was appended, the slot is hidden.
        if(locationText.length() > 0) {
            locationTextView.setText(locationText);
            locationTextView.setVisibility(View.VISIBLE);
        } else {
            locationTextView.setVisibility(View.GONE);
        }
    }
    
    
    public void addLCIcon(int count, int drawableSingleId, int drawableMultiId) {
        if(count > 0) {
            // Inflating with the container as parent but not attached gives the icon the
            // container's layout params; addView then attaches it, so icons appear in call order.
            ImageView lcicon = (ImageView)LayoutInflater.from(mContext).inflate(R.layout.index_lc_image, mLCIconContainer, false);
            if(count > 1) {
                lcicon.setImageResource(drawableMultiId);
            } else {
                lcicon.setImageResource(drawableSingleId);
            }
            mLCIconContainer.addView(lcicon);
        }
    }
    
    public int getPriority() {
        return mImageView.getImageContentPriority();
    }
    
    public void setPriority(int priority) {
        mImageView.setImageContentPriority(priority);
    }
    
    public void setButtonOnClickListeners(OnClickListener listener) {
        mImageView.setOnClickListener(listener);
    }
    
    public void setImageContentUpdateListener(ImageContentView.UpdateListener listener) {
        mImageView.setImageContentUpdateListener(listener);
    }
    
    
    public TextView showSubtitle(int index) {
        // An uninflated stub is inflated by making it visible, which replaces it with the subtitle
        // TextView that getSubtitle then finds; valid indices are 0 to 2.
        ViewStub stub = getSubtitleStub(index);
        if(stub != null) {
            stub.setVisibility(View.VISIBLE);
        }
        TextView view = getSubtitle(index);
        view.setVisibility(View.VISIBLE);
        return view;
    }
    
    
    public void hideSubtitle(int index) {
        ViewStub stub = getSubtitleStub(index);
        // A null stub means the slot was already inflated and must be hidden explicitly; an
        // uninflated stub is left alone so unused slots are never inflated.
        if(stub == null) {
            getSubtitle(index).setVisibility(View.GONE);
        }
    }
    
    /**
     * Returns null once that slot's stub has been inflated and removed from the hierarchy, or for
     * an index outside 0 to 2.
     */
    private ViewStub getSubtitleStub(int index) {
        ViewStub stub = null;
        switch(index) {
        case 0: stub = (ViewStub)findViewById(R.id.index_item_subtitle_0_stub);
                break;
        case 1: stub = (ViewStub)findViewById(R.id.index_item_subtitle_1_stub);
                break;
        case 2: stub = (ViewStub)findViewById(R.id.index_item_subtitle_2_stub);
                break;
        default:
            break;
        }
        return stub;
    }
    
    private TextView getSubtitle(int index) {
        TextView view = null;
        switch(index) {
        case 0: view = (TextView)findViewById(R.id.index_item_subtitle_0);
                break;
        case 1: view = (TextView)findViewById(R.id.index_item_subtitle_1);
                break;
        case 2: view = (TextView)findViewById(R.id.index_item_subtitle_2);
                break;
        default:
            break;
        }
        return view;
    }
}
