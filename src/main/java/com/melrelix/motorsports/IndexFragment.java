package com.melrelix.motorsports;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrelix.motorsports.content.SubaruJSONContentRetriever;
import com.melrelix.motorsports.content.subaru.SubaruItem;
import com.melrelix.motorsports.content.view.IndexScrollView;

import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Shows the index of items for one content category and filter set. It rebuilds the index on
 * content changes and on swipe-to-refresh, and keeps scroll position and filters across
 * recreation.
 */
public class IndexFragment extends Fragment implements IndexScrollView.OnItemSelectionListener, SwipeRefreshLayout.OnRefreshListener, SubaruJSONContentRetriever.UpdateListener {
    /**
     * Saved instance state keys.
     */
    private static final String STATE_LAST_SCROLL_POSITION = "lastScrollPosition";
    private static final String STATE_CONTENT_CATEGORY = "contentCategory";
    private static final String STATE_CONTENT_FILTER = "contentFilter";
    private static final String STATE_NEXT_EVENT_FILTER = "nextEventFilter";
    private static final String STATE_DRIVER_FILTER = "driverFilter";
    private static final String STATE_CAR_FILTER = "carFilter";
    private static final String TAG = "IndexFragment";

    /**
     * Views and content state.
     */
    private View mRootView = null;

    private TextView mCrubTrailTextView = null;
    private String mCrubTrailText = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private IndexScrollView mScrollView = null;
    private SubaruItem.Type mContentCategory = null;
    private SubaruApplication.ContentFilter mContentFilter = null;
    /**
     * Empty arrays mean "no filter". regenerateItems checks their length, and setContent relies on
     * them being non-null.
     */
    private SubaruItem.EventSeriesTag[] mNextEventFilter = new SubaruItem.EventSeriesTag[0];
    private String[] mDriverFilter = new String [0];
    private String[] mCarFilter = new String [0];
    /**
     * -1 means no position has been captured yet. onResume turns it into 0.
     */
    private int mLastScrollPosition = -1;
    private boolean mIsRefreshing = false;
    private SubaruJSONContentRetriever mContentRetriever = null;
    private IndexActivity mActivity;

    public IndexFragment() {
        // Required public no-argument constructor
        Logger.logD(TAG, "IndexFragment()");
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment IndexFragment.
     */
    public static IndexFragment newInstance() {
        IndexFragment fragment = new IndexFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_index, container, false);

        // Initialize crub trail text view.
        mCrubTrailTextView = (TextView)mRootView.findViewById(R.id.index_crub_trail);
        // Applies any text set through setCrubTrailText before the view was created.
        if (mCrubTrailTextView != null && mCrubTrailText != null) {
            // Set crub trail text.
            mCrubTrailTextView.setText(mCrubTrailText);
        }

        // Initialize swipe to refresh.
        mSwipeRefreshLayout = (SwipeRefreshLayout)mRootView.findViewById(R.id.swipe_refresh_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // These are color resource IDs for the spinner, not color values.
        mSwipeRefreshLayout.setColorScheme(R.color.swipe_to_refresh_1, R.color.swipe_to_refresh_2, R.color.swipe_to_refresh_3, R.color.swipe_to_refresh_4);

        // Initialize scroll view.
        mScrollView = (IndexScrollView) mRootView.findViewById(R.id.index_scroller);
        mScrollView.setLayoutInflater(inflater);
        mScrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mScrollView.setOnItemSelectionListener(this);
        // A resource ID of 0 removes the background.
        mScrollView.setBackgroundResource(0x00000000);

        // Restore instance state.
        if (savedInstanceState != null) {
            // A Bundle without this key scrolls to the top.
            mLastScrollPosition = savedInstanceState.getInt(STATE_LAST_SCROLL_POSITION, 0);
            // Enums are restored by ordinal, so the order of SubaruItem.Type and ContentFilter
            // constants must stay the same between save and restore. A missing key reads as 0,
            // which gives the first constant.
            mContentCategory = SubaruItem.Type.values()[savedInstanceState.getInt(STATE_CONTENT_CATEGORY)];
            mContentFilter = SubaruApplication.ContentFilter.values()[savedInstanceState.getInt(STATE_CONTENT_FILTER)];
            mNextEventFilter = SubaruItem.EventSeriesTag.fromStringArray(savedInstanceState.getStringArray(STATE_NEXT_EVENT_FILTER));
            mDriverFilter = savedInstanceState.getStringArray(STATE_DRIVER_FILTER);
            mCarFilter = savedInstanceState.getStringArray(STATE_CAR_FILTER);
        }

        // Check if we are not just loading start-up content...
        if (SubaruApplication.getInstance().getSideLoadingState()) {
            // Add locally generated items.
            addLocalItems();
        }

        // Check if we have network connection...
        if (SubaruApplication.getInstance().isNetworkOnline()) {
            // Generate index.
            regenerateItems();
        }

        // Create the fade-in animation.
        AlphaAnimation fadein = new AlphaAnimation(0.0f , 1.0f);
        // Fades the root view in over 1000 ms. Fill-after keeps it at full opacity once the
        // animation ends.
        fadein.setDuration(1000);
        fadein.setFillBefore(false);
        fadein.setFillAfter(true);

        // Start the animation.
        mRootView.startAnimation(fadein);

        return mRootView;
    }

    @Override
    public void onResume() {
        // Call super version of onResume().
        super.onResume();

        // Restore last scroll position.
        if (mLastScrollPosition < 0) {
            mLastScrollPosition = 0;
        }
        // Applies the position saved in onPause or restored from the Bundle. resetScrollPosition
        // takes effect here on the next resume.
        mScrollView.setScrollY(mLastScrollPosition);
        mScrollView.onResume();
    }

    @Override
    public void onPause() {
        // Call super version of onPause().
        super.onPause();

        // Save last scroll position.
        mLastScrollPosition = mScrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call super version of onSaveInstanceState().
        super.onSaveInstanceState(outState);

        // Save instance state.
        outState.putInt(STATE_LAST_SCROLL_POSITION, mLastScrollPosition);
        // Stored as an ordinal and read back through values()[ordinal] in onCreateView, so this
        // needs a category and a filter to be set before state is saved.
        outState.putInt(STATE_CONTENT_CATEGORY, mContentCategory.ordinal());
        outState.putInt(STATE_CONTENT_FILTER, mContentFilter.ordinal());
        // Tags go into the Bundle as strings and come back through fromStringArray, so the two
        // conversions must stay inverse to each other.
        outState.putStringArray(STATE_NEXT_EVENT_FILTER, SubaruItem.EventSeriesTag.toStringArray(mNextEventFilter));
        outState.putStringArray(STATE_DRIVER_FILTER, mDriverFilter);
        outState.putStringArray(STATE_CAR_FILTER, mCarFilter);
    }

    public void setContent(SubaruItem.Type category, SubaruApplication.ContentFilter filter, SubaruItem.EventSeriesTag[] nextEventFilter, String[] driverFilter, String[] carFilter) {
        // Arrays.asList compares element by element in order. A new array with the same contents
        // does not reload, but the same tags in another order does. All three arrays must be
        // non-null; pass empty arrays for "no filter".
        if (    mContentCategory != category ||
                mContentFilter != filter ||
                !Arrays.asList(nextEventFilter).equals(Arrays.asList(mNextEventFilter)) ||
                !Arrays.asList(driverFilter).equals(Arrays.asList(mDriverFilter)) ||
                !Arrays.asList(carFilter).equals(Arrays.asList(mCarFilter))) {

            mContentCategory = category;
            mContentFilter = filter;
            // The caller's arrays are kept by reference, not copied.
            mNextEventFilter = nextEventFilter;
            mDriverFilter = driverFilter;
            mCarFilter = carFilter;

            // Check if we are not just loading start-up content...
            if (SubaruApplication.getInstance().getSideLoadingState()) {
                // Add locally generated items.
                addLocalItems();
            }

            // Check if we have network connection...
            if (SubaruApplication.getInstance().isNetworkOnline()) {
                // Generate index.
                regenerateItems();
            }
        }
    }

    public void setCrubTrailText(String text) {
        mCrubTrailText = text;
        // The text is kept even without a view, so that onCreateView can apply it once the view
        // exists.
        if (mCrubTrailTextView != null) {
            mCrubTrailTextView.setText(mCrubTrailText);
        }
    }

    protected void resetScrollPosition() {
        // Only resets the stored value. The view scrolls on the next onResume.
        mLastScrollPosition = 0;
    }

    /**
     * Rebuilds the index from the database using the current category and filters. It does nothing
     * once the view is destroyed. The activity fade-in and pending-message check run even when
     * items is null.
     */
    private void regenerateItems() {
        // Check if we have scroll view...
        if (mScrollView != null) {
            // Get list of items.
            Collection<SubaruItem> items = SubaruApplication.getDatabase().getItemsWithType(mContentCategory);
            // Filter based on selected content.
            items = setContentFilter(items, mContentFilter);

            // Prepare list for any driver items.
            Collection<SubaruItem> drivers = null;
            // Check for driver filter...
            if ( mDriverFilter.length > 0 ) {
                // Filter based on drivers.
                items = SubaruItem.getItemsWithOneTag(items, mDriverFilter);
                // Get driver items.
                drivers = SubaruApplication.getDatabase().getItemsWithType(SubaruItem.Type.DRIVER);
                // Filter driver list.
                Collection<SubaruItem> result_drivers = new ArrayList<SubaruItem>();
                // Each tag adds its matches, so a repeated driver tag adds that driver twice.
                for (String drivertag : mDriverFilter) {
                    // Get driver ID from the tag.
                    String id = drivertag.substring(drivertag.lastIndexOf("/")+1);
                    // Get drivers with that ID.
                    result_drivers.addAll(SubaruItem.getItemsWithID(drivers, id));
                }
                // Only drivers whose ID matches a filter tag are kept. The full DRIVER list is
                // discarded.
                drivers = result_drivers;
            }

            // Prepare object for possible car item.
            SubaruItem car = null;
            // Check for car filter...
            if ( mCarFilter.length > 0 ) {
                // Filter based on cars.
                items = SubaruItem.getItemsWithAllTags(items, mCarFilter);
                // Get car items with correct tag.
                Collection<SubaruItem> cars = SubaruApplication.getDatabase().getItemsWithType(SubaruItem.Type.CAR);
                // Get cars which match given filter.
                cars = SubaruItem.getItemsWithAllTags(cars, mCarFilter);
                // Check the result.
                if (cars.size() > 0) {
                    // Take first available car.
                    car = cars.iterator().next();
                }
            }

            // Prepare object for possible next event item.
            SubaruItem nextEvent = null;
            // Check for next event filter.
            if ( mNextEventFilter.length > 0 ) {
                // Get event items with correct tag.
                Collection<SubaruItem> events = SubaruApplication.getDatabase().getItemsWithType(SubaruItem.Type.EVENT);
                // Filter to ones that only have correct serie tag.
                events = SubaruItem.getItemsWithOneTag(events, mNextEventFilter);
                // Get the next event.
                nextEvent = SubaruItem.getNextEvent(events);
            }

            // Check that we have something to show.
            if ( items != null ) {
                // Clear scroller.
                mScrollView.clear();

                // Check for drivers.
                if ( drivers != null ) {
                    // Add driver items.
                    for (SubaruItem driver : drivers) {
                        // The order here sets the order in the scroller: drivers, then the car,
                        // then the next event, then the filtered items.
                        mScrollView.addItem(driver, false);
                    }
                }

                // Check for car.
                if ( car != null ) {
                    // Add car.
                    mScrollView.addItem(car, false);
                }

                // Check for next event.
                if ( nextEvent != null ) {
                    // Add next event.
                    mScrollView.addItem(nextEvent, true);
                }

                // Add new items.
                mScrollView.addItems( items );

                // Update layout.
                mScrollView.updateLayout();
            }

            // Fade in active contents.
            mActivity.fadeInItems();

            // Check if we have any pending PW messages that were
            // received during start-up phases...
            mActivity.checkPendingPWMessage();

        }
    }


    /**
     * Private helper methods.
     */
    private Collection<SubaruItem> setContentFilter(Collection<SubaruItem> inputItems, SubaruApplication.ContentFilter contentFilter) {
        // Filters not handled below fall through to the default case and return the input
        // collection unchanged.
        Collection<SubaruItem> outputItems = inputItems;
        // This also writes mContentFilter, so the filter passed in becomes the one saved in
        // onSaveInstanceState.
        mContentFilter = contentFilter;

        switch (mContentFilter) {
            case STAGE_RALLY:
                outputItems = SubaruItem.getItemsWithTag(inputItems, SubaruItem.EventSeriesTag.RALLY);
                break;
            case GLOBAL_RALLYCROSS:
                outputItems = SubaruItem.getItemsWithTag(inputItems, SubaruItem.EventSeriesTag.RALLYCROSS);
                break;
            case VIDEOS_360:
                // Create list for filtered items.
                Collection<SubaruItem> filtered_items = new ArrayList<SubaruItem>();
                // Keeps only items with at least one 360 video.
                for (SubaruItem item : inputItems) {
                    // Check item for 360 video.
                    if (item.get360VideoCount() > 0) {
                        // Add item to filtered list.
                        filtered_items.add(item);
                    }
                }
                // Set output to be filtered list.
                outputItems = filtered_items;
                break;
            case LAUNCH_CONTROL:
                outputItems = SubaruItem.getItemsWithTag(inputItems, SubaruItem.MediaDescriptionTag.LAUNCH_CONTROL);
                break;
            default:
                // Do not filter items.
                break;
        }

        return outputItems;
    }

    /**
     * The fragment must be attached to an IndexActivity. Any other activity fails this cast, and
     * mActivity is used for fades and pending messages.
     */
    @Override
    public void onAttach(Activity activity) {
        // IndexFragment attached to parent.
        super.onAttach(activity);

        // Set activity object.
        mActivity = (IndexActivity) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that regenerateItems and addLocalItems skip their work while no view exists.
        mScrollView = null;
    }

    @Override
    public void onStorySelected(SubaruItem subaruItem, int position) {
        Logger.logD(TAG, "Subaru item story selected: " + subaruItem.getTitle());
        Logger.logD(TAG, "Subaru item story selected, title2: " + subaruItem.getTitle2());
        Logger.logD(TAG, "Subaru item UID: " + subaruItem.getUID());
        SubaruApplication app = SubaruApplication.getInstance();
        app.startStory(getActivity(), subaruItem);
    }

    /**
     * Left empty, so selecting these items has no effect here.
     */
    @Override
    public void onImageLCSelected(SubaruItem subaruItem) {

    }

    @Override
    public void onVideoLCSelected(SubaruItem subaruItem) {

    }

    @Override
    public void on360VideoLCSelected(SubaruItem subaruItem) {

    }

    /**
     * mIsRefreshing ignores further swipes until retrieval finishes. deleteAll runs before
     * startReplace, so stored content is gone until the replacement arrives.
     */
    @Override
    public void onRefresh() {
        // Check if refresh is not in progress...
        if (!mIsRefreshing) {
            // Check if we have network access...
            if (!SubaruApplication.getInstance().isNetworkOnline()) {
                // Stop refreshing animation and return.
                mSwipeRefreshLayout.setRefreshing(false);
                // When offline, only the spinner is stopped. Existing content is not faded out or
                // deleted.
                return;
            }

            // Fade out active contents.
            mActivity.fadeOutItems();

            // Set flag to indicate that refresh is in progress.
            mIsRefreshing = true;

            // Create JSON retriever.
            mContentRetriever = new SubaruJSONContentRetriever(getActivity(), this);

            // Delete all previous content before refresh.
            mContentRetriever.deleteAll();

            // Start update.
            mContentRetriever.startReplace();
        }
    }

    @Override
    public void onSubaruJSONContentRetrievalProgress(int progress, int max) {
    }

    /**
     * Rebuilds the index from the freshly retrieved database content.
     */
    @Override
    public void onSubaruJSONContentRetrievalFinished() {
        // Clear is refreshing flag and stop refreshing animation.
        mIsRefreshing = false;
        // The flag is cleared before regenerating, so a new swipe is accepted from here on.
        mSwipeRefreshLayout.setRefreshing(false);

        // Release content retriever.
        mContentRetriever = null;

        // Regenerate index.
        regenerateItems();
    }

    /**
     * Replaces the scroller contents with the application's local items. If the network is online,
     * regenerateItems then clears them and rebuilds.
     */
    public void addLocalItems() {
        // Check if we have scroll view...
        if (mScrollView != null) {
            // Clear scroller.
            mScrollView.clear();

            // Get local items.
            Collection<SubaruItem> items = SubaruApplication.getInstance().getLocalItems();

            // Add new items.
            mScrollView.addItems(items);

            // Update layout.
            mScrollView.updateLayout();
        }
    }

}
