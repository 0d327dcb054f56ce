/*
 * Shows one content item, found in the application database by the UID passed in the fragment
 * arguments. The item appears as a cover image with media-type icons, a title, body text, specs,
 * external link rows and a capped list of related-item rows. onCreateView builds all of this once
 * and records the cover and thumbnail views in two lists; onStart and onStop set those views'
 * image priority to 4 or 0, and onDestroyView releases the gallery and empties the lists. When the
 * item has a gallery XML path, the gallery content is requested, and onGalleryReady later corrects
 * the image and video icons if the gallery's counts differ from the item's. Click listeners read
 * URLs and items back from view tags and hand them to the application singleton to open galleries,
 * videos or other stories.
 */
package com.melrelix.motorsports;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.melrelix.motorsports.content.SubaruGalleryContent;
import com.melrelix.motorsports.content.SubaruGalleryContentManager;
import com.melrelix.motorsports.content.subaru.SubaruGallery;
import com.melrelix.motorsports.content.subaru.SubaruItem;
import com.melrelix.motorsports.content.view.ImageContentView;

import fi.solnotec.content.ImageContent;
import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.xml.sax.XMLReader;

/**
 * Acts as the listener for the gallery requested in onCreateView and for every cover image created
 * by createCoverImage.
 */
public class StoryFragment extends Fragment implements SubaruGalleryContent.UpdateListener, ImageContentView.UpdateListener  {
	private static final String TAG = "StoryFragment";
	
	/**
	 * Root of the inflated layout; validateMediaTypes searches it for media icons by tag, and it
	 * is assigned before the gallery request is made.
	 */
	private View mRootView = null;
	/**
	 * Kept from onCreateView so that createCoverImage and addMediaIcon can inflate views outside
	 * that call.
	 */
	private LayoutInflater mInflater = null;
	private LinearLayout mCoverImageContainer;
		
	/**
	 * Full display width in pixels, used as the width of every cover image.
	 */
	private int mScreenWidth;

	private LinearLayout mLinkContainer;
	
	/**
	 * Width-to-height ratio for the cover image's layout params: a 1080 pixel width gives a height
	 * of (int)(1080/1.6) = 675.
	 */
	public static final float DEFAULT_ASPECT_RATIO = 1.6f;
	
	private boolean mShareImageReady = false;
	
	// List of all the image buttons
	private LinkedList<ImageContentView> mCoverImages = new LinkedList<ImageContentView>();
	
	// List of the related item thumbnails
	private LinkedList<ImageContentView> mRelatedItemThumbnailButtons = new LinkedList<ImageContentView>();
	
	/**
	 * Assigned only after the null-container check in onCreateView, so onDestroyView releases the
	 * gallery only when a view was actually built.
	 */
	private SubaruGalleryContentManager mGalleryCM = null; // gallery content manager
		
	// Item to be poresented 
	private String mItemUID = null;
	/**
	 * Stays empty when the item has no gallery XML path; the same value is passed to both request
	 * and release.
	 */
	private String mGalleryURI = "";
	/**
	 * Set in onGalleryReady and cleared in onDestroyView and onGalleryDestroy;
	 * mOnOpenVideoListener checks it for null before using it.
	 */
	private SubaruGalleryContent mGalleryContent = null;
	/**
	 * When this stays null, onCreateView returns no view and onActivityCreated finishes the
	 * activity.
	 */
	private SubaruItem mItem = null;
	/**
	 * onImageReady matches the suffix of each loaded image URI against this path to recognise the
	 * first cover image.
	 */
	private String mFirstCoverImageURI = "";
	
	/**
	 * Each value is set as the tag of a media icon's ImageView so that validateMediaTypes can find
	 * the icon with findViewWithTag; an icon tagged YOUTUBE is not found by the VIDEO lookup.
	 */
	enum MediaIconType {
		IMAGE, 
		VIDEO, 
		VIDEO360, 
		YOUTUBE
	}
		
	/**
	 * The UID travels in the arguments bundle under BaseActivity.ARG_ITEM_UID because the
	 * framework keeps arguments when it recreates a fragment; onCreateView reads the UID back from
	 * there.
	 */
	public static StoryFragment newInstance(String itemUid) {

		StoryFragment f = new StoryFragment();

        // Supply the item UID as an argument.
        Bundle args = new Bundle();
        args.putString(BaseActivity.ARG_ITEM_UID, itemUid);
        f.setArguments(args);

        return f;
    }
			
	/**
	 * The framework needs a public no-argument constructor to recreate the fragment; callers use
	 * newInstance so that the UID is supplied.
	 */
	public StoryFragment() {  
		
	}
	
	@Override
	public void onAttach(Activity activity) 
	{							
		Logger.logD(TAG, "Attaching fragment");		  
		super.onAttach(activity);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
		
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without a container no view is built: mGalleryCM stays null, so onDestroyView skips the
		// release, and mItem stays null, so onActivityCreated finishes the activity.
		if (container == null) {
			Logger.logD(TAG, "Creating fragment view skipped");
			return null;			
		}
		
		Logger.logD(TAG, "Creating fragment view");
		
		mGalleryCM = SubaruApplication.getGalleryContentManager();
		mInflater = inflater;
		
		// Get the screen width
	    WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
	    Display display = manager.getDefaultDisplay();
	    Point screen = new Point();
	    display.getSize(screen);
	    // Point.x is the display width in pixels.
	    mScreenWidth = screen.x;
	    
		// Get the item to be shown from bundle
	    mItemUID = getArguments().getString(BaseActivity.ARG_ITEM_UID);
	    mItem = SubaruApplication.getDatabase().getItem(mItemUID);
	    // Logs the database size alongside the UID to help explain the miss, then returns no view.
	    if (mItem == null) {
	    	Logger.logE(TAG,"Could not retrieve any content item with UID = " + mItemUID);
	    	Logger.logE(TAG,"Database contains " + SubaruApplication.getDatabase().getAllItems().size() + " items");
	    	return null;
	    }
	    // Inflate the layout for this fragment
	    mRootView = mInflater.inflate(R.layout.fragment_story, container, false);
	    
	    // Clear the title from the topbar
	    SubaruApplication.getInstance().getTopBarFragment().clearTopBarMenuTitle();
	    	    	    
	    // Set the image container	    
	    mCoverImageContainer = (LinearLayout) mRootView.findViewById(R.id.story_cover_image_container);
	    
	    // Configure title
	    if (mItem.hasTitle()) {
	    	TextView title = (TextView) mRootView.findViewById(R.id.story_headline);
	    	title.setText(mItem.getTitle());
	    	title.setVisibility(View.VISIBLE);
	    }
	    	    
	    
	    // The cover image, the media icons and the analytics action are produced only when the
	    // item has a cover image path.
	    if (mItem.hasCoverImagePath()) {
	    	mFirstCoverImageURI = mItem.getCoverImagePath();
	    	// The launch URI tag is empty, and tapping the cover opens the full gallery.
	    	mCoverImageContainer.addView(createCoverImage(mItem.getCoverImagePath(), "",  mOnOpenFullGalleryListener));
	    			
	    	LinearLayout lcIconLayout = (LinearLayout)mRootView.findViewById(R.id.story_lc_icon_container);
	    		// Add image media type
	    	addMediaIcon(lcIconLayout, MediaIconType.IMAGE, "", mItem.getImageCount(), R.drawable.media_type_image_gray, R.drawable.media_type_image, R.drawable.media_type_image, mOnOpenImageGalleryListener);
	    			
	    			// Add video media type
	    	if (mItem.getYoutubeVideoCount() > 0) {	// the first Youtube video will be launched
	    		// YouTube videos take precedence over plain videos, and the icon's row carries the
	    		// first YouTube URL. All three drawables passed here are the same resource, so the
	    		// count only decides between the gray and the colored icon.
	    		addMediaIcon(lcIconLayout, MediaIconType.YOUTUBE, mItem.getYoutubeURL(0) , mItem.getYoutubeVideoCount(), R.drawable.media_type_video_gray, R.drawable.media_type_video, R.drawable.media_type_video, mOnOpenYoutubeVideoListener);
	    	} else if (mItem.getVideoCount() == 1) {	// a single video will be launched
	    		// With exactly one plain video, the listener plays gallery video 0, which works
	    		// only once the gallery content has arrived.
	    		addMediaIcon(lcIconLayout, MediaIconType.VIDEO, "", mItem.getVideoCount(), R.drawable.media_type_video_gray, R.drawable.media_type_video, R.drawable.media_type_video, mOnOpenVideoListener);
	    	} else {	// video gallery will be launches
	    		// Zero or several plain videos open the video gallery; with zero, addMediaIcon
	    		// makes the icon gray and not clickable.
	    		addMediaIcon(lcIconLayout, MediaIconType.VIDEO, "", mItem.getVideoCount(), R.drawable.media_type_video_gray, R.drawable.media_type_video, R.drawable.media_type_video, mOnOpenVideoGalleryListener);	    		
	    	}
	    			
	    			// Add 360 video media type
	    	addMediaIcon(lcIconLayout, MediaIconType.VIDEO360, mItem.get360VideoURL(0), mItem.get360VideoCount(), R.drawable.media_type_360_gray, R.drawable.media_type_360, R.drawable.media_type_360, mOnOpen360VideoListener);
	    	
		    // Report the story view to analytics
			String storyTitle = mItem.getTitle();
	    	
	    	// Sends the item's title as context data with the story action through
	    	// Analytics.trackAction.
	    	HashMap<String, Object> data = new HashMap<String, Object>();
	    	data.put("SubaruMotorSports.StoryClick.item", storyTitle);
	    	Analytics.trackAction("SubaruMotorSports.StoryClick", data);
	    	
	    } 
	    
	    // Add body text
	    
	    TextView bodyText = (TextView) mRootView.findViewById(R.id.story_bodytext);
	    	    
	    // When no body text exists, it is built from the description, or else from the summary,
	    // with a date prefix ending in " &ndash ". The source field is then set to null on the
	    // item.
	    if (!mItem.hasBodyText()) {	
	    	
	    	String dateStr = "";
	    	// An event start and end date take precedence over the cover date; if neither is
	    	// available, the prefix stays empty.
	    	if (mItem.hasEventStartDate() && mItem.hasEventEndDate())
	    		dateStr = SubaruApplication.getDateString(mItem.getEventStartDate(), mItem.getEventEndDate()) + " &ndash ";
	    	else if (mItem.hasCoverDate()) {
	    		dateStr = SubaruApplication.getDateString(mItem.getCoverDate()) + " &ndash ";
	    	}
	    	
	    	if (mItem.hasDescription()) {
	    		mItem.setBodyText(mItem.getDescription(), dateStr);
	    		mItem.setDescription(null);
	    	} else if (mItem.hasSummary()) {
	    		mItem.setBodyText(mItem.getSummary(), dateStr);
	    		mItem.setSummary(null);
	    	}
	    }
	    	        	
	    // Set the body text
	    if (mItem.hasBodyText()) {
	    	// LinkMovementMethod lets links inside the body text respond to taps.
	    	bodyText.setText(mItem.getBodyText());
	        bodyText.setMovementMethod(LinkMovementMethod.getInstance());	        
	    } else {
	    	bodyText.setVisibility(View.GONE);
	    }
	    
	       
	    if (mItem.hasSpecs()) {
	    	TextView specText = (TextView) mRootView.findViewById(R.id.story_specs);
	    	// fromHtml passes tags it does not handle itself to ListTagHandler, which renders li
	    	// items as bullets or numbers.
	    	specText.setText( Html.fromHtml(mItem.getSpecs(), null, new ListTagHandler() ) );
	    	specText.setVisibility(View.VISIBLE);
	    }
	        
	    
	    // Add external link(s)
	    if (mItem.hasURIs()) {
	    	mLinkContainer = (LinearLayout) mRootView.findViewById(R.id.link_container);
	    	mLinkContainer.setVisibility(View.VISIBLE);

	    	ArrayList<String> uriList = mItem.getURIs();	    	

	    	for (final String uri : uriList) {
	    		Logger.logD(TAG, "Added external link to " + uri);
	    		// Each row is inflated unattached and then added to mLinkContainer; it shows the
	    		// URI text, and no click listener is set on it here.
	    		final View item = inflater.inflate(R.layout.story_link_item, container, false);

	    		TextView linkText = (TextView) item.findViewById(R.id.story_link_title);
	    		linkText.setText(uri);
	    		mLinkContainer.addView(item);
	    	} 
	    } else {
	    	TextView linkTitle = (TextView) mRootView.findViewById(R.id.story_external_link_container_title);
	    	linkTitle.setVisibility(View.GONE);
	    }
	    
	    // Check for gallery
	    if (mItem.hasGalleryXMLPath()) {
	    	mGalleryURI = mItem.getGalleryXMLPath();
	    	// The request registers this fragment as the listener; onGalleryReady receives the
	    	// content later.
	    	mGalleryCM.request(mGalleryURI, this);
	    } else {
	    	// Handle the case with no gallery (hide gallery-related click operations)
	    	for (ImageContentView button : mCoverImages)
	    		button.setClickable(false);
	    }
	    
		LinearLayout relatedItemContainer = (LinearLayout) mRootView.findViewById(R.id.story_related_item_container);	    
	    			 
	    Collection<SubaruItem> relatedItems = SubaruApplication.getDatabase().getRelatedItems(mItem);	    
	    if (relatedItems != null && relatedItems.size() > 0 ) {
	    	    	
	    	// Counts only the rows actually added; skipped items are not counted.
	    	int foundTagCount = 0;
	    	
	    	// Insert all the  titles
	    	int maxRelatedItems = getResources().getInteger(R.integer.story_related_item_max_count);
	    	
	    	for (final SubaruItem item : relatedItems) {
	    		
	    		// A negative maximum means no cap; with a maximum of 3, the loop stops once three
	    		// rows have been added.
	    		if (maxRelatedItems >= 0 && foundTagCount == maxRelatedItems)
	    			break;
	    			    			
	    		// Items without a title or cover image are skipped, as is the item on display
	    		// (compared by reference).
	    		if (!item.hasTitle() || !item.hasCoverImagePath() || item == mItem) {
	    			continue;
	    		}
	    			    			    		
	    		// One divider goes before each row and one more after the loop, so n rows get n+1
	    		// dividers.
	    		inflater.inflate(R.layout.story_related_item_divider, relatedItemContainer);
	    		
	    		// Related item that is clickable
	    		final View item_layout = inflater.inflate(R.layout.story_related_item, relatedItemContainer, false);
	    		
	    			    		// Add image for the related item
	    		ImageContentView relatedItemThumbnailButton = (ImageContentView) item_layout.findViewById(R.id.story_related_item_image);
	    		// The thumbnail loads the related item's cover thumbnail path rather than its full
	    		// cover.
	    		relatedItemThumbnailButton.setImageContentURI(item.getCoverImageThumbnailPath());
	    		relatedItemThumbnailButton.setTag(item); // Used by the click handler to open up a new story
	    		relatedItemThumbnailButton.setOnClickListener(mRelatedItemOnClickListener);

	    		// Scale thumbnail buttons automatically to correct size
	    		int requestedWidth = relatedItemThumbnailButton.getLayoutParams().width;
	    		// The height comes from the thumbnail's layout width and the related item's ratio:
	    		// a width of 300 with a ratio of 1.5 gives 200.
	    		int requestedHeight = (int) (relatedItemThumbnailButton.getLayoutParams().width/item.getCoverImageAspectRatio()); 
	    		relatedItemThumbnailButton.setLayoutWidthRequest(requestedWidth, requestedHeight);

	    		// The row and its thumbnail share the same tag and listener, so tapping either one
	    		// opens the related story.
	    		item_layout.setTag(item); // Used by the click handler to open up a new story
	    		item_layout.setOnClickListener(mRelatedItemOnClickListener);
	    		// Recorded so that showImages and hideImages can change this thumbnail's priority.
	    		mRelatedItemThumbnailButtons.add(relatedItemThumbnailButton);

	    		final TextView view = (TextView) item_layout.findViewById(R.id.story_related_item_text);
	    		view.setText(item.getTitle());
	    		view.setVisibility(View.VISIBLE);
	    		// The row fills the container's width and takes the thumbnail's derived height.
	    		relatedItemContainer.addView(item_layout, ViewGroup.LayoutParams.MATCH_PARENT, requestedHeight); 
	    		foundTagCount++;		
	    	}
	    	
    		inflater.inflate(R.layout.story_related_item_divider, relatedItemContainer);

	    } else {	    	
	    	// With no related items, both the section title and its container are hidden.
	    	TextView relatedItemTitle = (TextView) mRootView.findViewById(R.id.story_related_item_container_title);
			relatedItemTitle.setVisibility(View.GONE);
	    	relatedItemContainer.setVisibility(View.GONE);
	    }
		    
		return mRootView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A null item means onCreateView found nothing to show, so the hosting activity is closed.
		if (mItem == null) {			
			getActivity().finish();
		}
	}
	
	@Override
	public void onDestroyView()
	{
		Logger.logD(TAG, "Destroying fragment view");
		// The gallery content can be safely released here
		if (mGalleryCM != null) {
			// Passes the same URI and listener used for the request, together with any content
			// received.
			mGalleryCM.release(mGalleryURI, this, mGalleryContent);
		}
		mGalleryContent = null;
		// The views of the list are gone with the view
		mCoverImages.clear();
		// The views in these lists die with the fragment view; onCreateView refills both lists
		// when the view is built again.
		mRelatedItemThumbnailButtons.clear();
				
		super.onDestroyView(); 
	}
		
	/**
	 * Each gallery listener passes a different pattern of startGallery's four boolean flags; this
	 * one passes all four as true, with a start index of 0.
	 */
	public View.OnClickListener mOnOpenFullGalleryListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			SubaruApplication.getInstance().startGallery(getActivity(), true, true, true, true, 0, mItem);		
		}			
	};
		
	public View.OnClickListener mOnOpenImageGalleryListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			SubaruApplication.getInstance().startGallery(getActivity(), true, false, false, false, 0, mItem);		
		}
	};
	
	public View.OnClickListener mOnOpenVideoGalleryListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			SubaruApplication.getInstance().startGallery(getActivity(), false, true, false, false, 0, mItem);		
		}
	};

	public View.OnClickListener mOnOpenVideoListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {			
			// The tap does nothing until gallery content with a video at index 0 is available.
			if (mGalleryContent != null && mGalleryContent.getGallery() != null && mGalleryContent.getGallery().getVideo(0) != null)
				SubaruApplication.getInstance().startVideo(getActivity(), mGalleryContent.getGallery().getVideo(0), mItem);
		}
	};

	public View.OnClickListener mOnOpen360VideoGalleryListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			SubaruApplication.getInstance().startGallery(getActivity(), false, false, true, false, 0, mItem);		
		}
	};
		
	public View.OnClickListener mOnOpen360VideoListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {	
			// The URL may differ in different views, hence we need to retrieve it from tags
			String url = (String) v.getTag(R.id.tag_media_icon_url);
			// The URL is the one addMediaIcon stored on the row, get360VideoURL(0).
			SubaruApplication.getInstance().start360Video(getActivity(), url, true, mItem);
			
		}
	};
		
	public View.OnClickListener mOnOpenYoutubeGalleryListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			SubaruApplication.getInstance().startGallery(getActivity(), false, false, false, true, 0, mItem);		
		}
	};
	
	public View.OnClickListener mOnOpenYoutubeVideoListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// The URL may differ in different views, hence we need to retrieve it from tags
			String url = (String) v.getTag(R.id.tag_media_icon_url);
			// The URL is the one addMediaIcon stored on the row, getYoutubeURL(0).
			SubaruApplication.getInstance().startYoutubeVideo(getActivity(), url, mItem);			
		}
	};
	
	public View.OnClickListener mRelatedItemOnClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// Retrieve the SubaruItem of the related item from tag and open its story
			SubaruItem clickedItem = ((SubaruItem) v.getTag());
			// The tag holds the related item that onCreateView set on both the row and its
			// thumbnail.
			Logger.logD(TAG, "Related item selected: " + clickedItem.getTitle() + ", UID = " + clickedItem.getUID());
			
			SubaruApplication app = SubaruApplication.getInstance();
			app.startStory(getActivity(), clickedItem);	 
		}			
	};
	
	
	/**
	 * Inflates an ImageContentView with no parent and sets its layout size from the screen width
	 * and DEFAULT_ASPECT_RATIO, but its width request from the item's own ratio. For example,
	 * width 1080 and item ratio 1.8 give a layout height of 675 and a request height of 600. The
	 * view then reports image events to this fragment and is appended to mCoverImages.
	 */
	private ImageContentView createCoverImage(String coverImageUri, String launchUri, View.OnClickListener onClickListener) {
		ImageContentView clickableImage;
		clickableImage = (ImageContentView) mInflater.inflate(R.layout.image_content_view, null);
		clickableImage.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, (int)(mScreenWidth/StoryFragment.DEFAULT_ASPECT_RATIO)));
		// View.setOnClickListener makes a view clickable again, so the listener set below
		// re-enables clicks; onCreateView disables them afterwards when there is no gallery.
		clickableImage.setClickable(false);
		
		if (coverImageUri != null && coverImageUri.length() > 0)
			clickableImage.setImageContentURI(coverImageUri);
		else {
			// A null or empty URI shows the progress stub instead of loading an image.
			clickableImage.findViewById(R.id.image_content_view_progressbar_layout_stub).setVisibility(View.VISIBLE); 
		}
		clickableImage.setLayoutWidthRequest(mScreenWidth, (int) (mScreenWidth/mItem.getCoverImageAspectRatio()));
		clickableImage.setOnClickListener(onClickListener);
		clickableImage.setImageContentUpdateListener(this); // we will be notified when picture is dynamically loaded
		// The launch URI is stored as the plain tag; the only caller here passes an empty string.
		clickableImage.setTag(launchUri); // the launch URI tag
		mCoverImages.add(clickableImage);
		
		return clickableImage;
	}
	
	/**
	 * The ImageView is tagged with the media type for lookup, and the row layout carries the URL
	 * under tag_media_icon_url for the listeners. A count of 0 selects drawableZero, 1 selects
	 * drawableSingle and more than 1 selects drawableMultiple; the row is clickable only with a
	 * nonzero count and a listener.
	 */
	private void addMediaIcon(ViewGroup parent, MediaIconType iconType, String url, int count, int drawableZero, int drawableSingle, int drawableMultiple, View.OnClickListener listener) {
		View layout = mInflater.inflate(R.layout.story_media_icon, parent, false);
		// Get image view
		ImageView icon = (ImageView) layout.findViewById(R.id.story_media_icon_image);
		icon.setTag(iconType); // used to find the icon by its media type
		layout.setTag(R.id.tag_media_icon_url, url);	
		// setOnClickListener also makes the row clickable, so the explicit setClickable calls
		// below, which run afterwards, decide the final state.
		if ( listener != null)
			layout.setOnClickListener(listener);
		
		if (count > 0) {
			if (count > 1)
				icon.setImageResource(drawableMultiple);
			else
				icon.setImageResource(drawableSingle);
			
			if (listener != null)
				layout.setClickable(true);
			else
				layout.setClickable(false);
			
		} else { 	// count == 0
			// With a count of 0 the row is not clickable, even though it may hold a listener.
			icon.setImageResource(drawableZero);	// make the item uncolored
			layout.setClickable(false);
		}
		
		parent.addView(layout);		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		showImages();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    hideImages();
	}
	
	/**
	 * Raises every cover image and related thumbnail to priority 4 while the fragment is started;
	 * hideImages lowers them to 0 on stop.
	 */
	private void showImages() {
				
		for (ImageContentView button : mCoverImages)
			if (button != null && button.getImageContentPriority() != 4)
				button.setImageContentPriority(4);
		
		// Update all related thumbnails
		for (ImageContentView relatedItemThumbnailButton : mRelatedItemThumbnailButtons)
			relatedItemThumbnailButton.setImageContentPriority(4);
		
	}

	private void hideImages() {
		
		// Cover images already at 0 or below are left as they are; thumbnails are set to 0
		// unconditionally.
		for (ImageContentView button : mCoverImages)
		if (button != null && button.getImageContentPriority() > 0)
			button.setImageContentPriority(0);
			
		// Update all related thumbnails
		for (ImageContentView relatedItemThumbnailButton : mRelatedItemThumbnailButtons)
			relatedItemThumbnailButton.setImageContentPriority(0);
	}
	
	// Update the item if gallery information does not match
	private void validateMediaTypes() {
		// Runs only from onGalleryReady, after mGalleryContent is set; the gallery's counts
		// overwrite the item's.
		SubaruGallery gallery = mGalleryContent.getGallery();
		
		// Verify image count
		if (mItem.getImageCount() != gallery.imageCount) {
			Logger.logW(TAG, "Mismatching image count in item '" + mItemUID + "', JSON count = " + mItem.getImageCount() + ", Gallery XML count = " + gallery.imageCount);
			mItem.setImageCount(gallery.imageCount);
			
			// The icon's parent is the row from addMediaIcon that holds the click listener, so
			// clickability is changed on that parent.
			ImageView icon = (ImageView) mRootView.findViewWithTag(MediaIconType.IMAGE);
			if (icon != null) {
				ViewParent viewParent = icon.getParent();
				if (viewParent != null &&  viewParent instanceof View) {
					if (gallery.imageCount == 0) { // make drawable gray and not clickable
						icon.setImageResource(R.drawable.media_type_image_gray);
						((View) viewParent).setClickable(false);
					} else {
						icon.setImageResource(R.drawable.media_type_image);
						((View) viewParent).setClickable(true);
					}
				}					
			}
		}
		
		// Verify video count
		if (mItem.getVideoCount() != gallery.videoCount) {
			Logger.logW(TAG, "Mismatching video count in item '" + mItemUID + "', JSON count = " + mItem.getVideoCount() + ", Gallery XML count = " + gallery.videoCount);
			mItem.setVideoCount(gallery.videoCount);
			
			ImageView icon = (ImageView) mRootView.findViewWithTag(MediaIconType.VIDEO);
			if (icon != null) {
				ViewParent viewParent = icon.getParent();
				if (viewParent != null && viewParent instanceof View) {
					// The icon stays colored and clickable while either plain or YouTube videos
					// exist.
					if (mItem.getVideoCount() > 0 || mItem.getYoutubeVideoCount() > 0) {
						icon.setImageResource(R.drawable.media_type_video);// make drawable colored and clickable
						((View) viewParent).setClickable(true);
					} else {
						icon.setImageResource(R.drawable.media_type_video_gray); // make drawable gray and not clickable
						((View) viewParent).setClickable(false);						
					}
				}
			}
		}
	}
	
	@Override
	public void onImageDownloadProgress(ImageContentView imageButtonView, ImageContent content,
			int numberOfBytesReceivedSoFar, int totalNumberOfBytes) {
	}
	
	@Override
	public void onImageDownloadRedirected(ImageContentView imageButtonView, ImageContent content, String newURL) {
	}

	@Override
	public void onImageReady(ImageContentView imageButtonView, ImageContent content) {
		// Remember the cached file of the first cover image for sharing
		if (content.getURI().endsWith(mFirstCoverImageURI)) {
			mItem.setCachedImagePath(content.getCachedFilePath());
			SubaruApplication.getInstance().setShareItem(mItem);
			// getActivity is used only while the fragment is still added; invalidateOptionsMenu
			// rebuilds the menu so it can reflect the share item.
			if (isAdded()) {
				getActivity().invalidateOptionsMenu();
			}
			Logger.logD(TAG, "Image ready.");
			imageButtonView.setImageContentUpdateListener(null);
		
			Logger.logD(TAG, "onImageReady() cached image: " + mItem.getCachedImagePath());
		}			
		
	}
	
	@Override
	public void onImageRetrievalError(ImageContentView imageButtonView, ImageContent content) {
		Logger.logD(TAG, "Image retrieval error, URI = " + content.getURI().toString());
	}
	
	@Override
	public void onImageDestroy(ImageContentView imageButtonView,  ImageContent content) {
		Logger.logD(TAG, "onImageDestroy() cached image: " + mItem.getCachedImagePath());								
	}
	
	@Override
	public void onGalleryDownloadProgress(SubaruGalleryContent content, int numberOfBytesReceivedSoFar, int totalNumberOfBytes) {
		
	}
	
	@Override
	public void onGalleryDownloadRedirected(SubaruGalleryContent content, String newURL) {
	}
	
	@Override
	public void onGalleryReady(SubaruGalleryContent content) {
		// A repeated callback for the same content object is ignored, so validation runs once for
		// each new content object.
		if (mGalleryContent != content) {
			Log.d(TAG, "Gallery ready, URI = " +  content.getURI());
			this.mGalleryContent = content;
			validateMediaTypes();
		}
	}
	
	@Override
	public void onGalleryRetrievalError(SubaruGalleryContent content) {		
		Log.d(TAG, "Gallery retrieval error, URI = " +content.getURI().toString());
		
	}
	
	@Override
	public void onGalleryDestroy(SubaruGalleryContent content) {
		Log.d(TAG, "Gallery being destroyed, URI = " + content.getURI().toString());
		// Drops the reference, so mOnOpenVideoListener does nothing afterwards, and sets all image
		// priorities to 0.
		mGalleryContent = null;
		hideImages();
	}
	
	// Renders list items of the specs text as bullets or numbers
	private class ListTagHandler implements Html.TagHandler {
	    /**
	     * fromHtml calls handleTag for both the opening and the closing li, so this flag
	     * alternates: the opening tag appends the marker and sets it false, and the closing tag
	     * sets it back to true.
	     */
	    boolean first = true;
	    /**
	     * The type of the most recent ul or ol tag seen, which decides between bullets and
	     * numbers.
	     */
	    String parent=null;
	    /**
	     * The next number for ol items; any ul or ol tag, opening or closing, resets it to 1.
	     */
	    int index=1;
		
	    @Override
	    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
	       if(tag.equals("ul")) {
	           parent="ul";
	           index=1;
	       } else if(tag.equals("ol")) {
	           parent="ol";
	           index=1;
	       }
	       if(tag.equals("li")){
	           // Stays 0 when the output is empty, so a newline is added before the first marker.
	           char lastChar = 0;
	           if (output.length() > 0)
	               lastChar = output.charAt(output.length() - 1);
	           if(parent.equals("ul")){
	               if(first){
	                   if(lastChar == '\n')
	                       output.append("\t\u2022 ");
	                   else
	                       output.append("\n\t\u2022 ");
	                   first= false;
	               } else {
	                   first = true;
	               }
	           } else {
	                   // In an ol, each opening li appends a tab, the index and a dot, then
	                   // increments the index, so successive items read 1., 2., 3.
	                   if(first){
	                       if(lastChar == '\n')
	                           output.append("\t"+index+". ");
	                       else
	                           output.append("\n\t"+index+". ");
	                       first= false;
	                       index++;
	                   } else {
	                       first = true;
	                   }
	           }
	       }
	    }
	}
	
	
}
