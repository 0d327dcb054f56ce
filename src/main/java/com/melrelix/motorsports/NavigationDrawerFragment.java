/*
 * Builds the drawer's two-level menu from a string array of group titles and the driver items read
 * from the app database, and sends each click to the hosting activity. Group and child clicks both
 * go through selectItem. It records the previous and current position in SubaruApplication,
 * updates the highlight through setSelected, closes the drawer and calls the activity's callback
 * with the driver item, if there is one. The adapter reads the drivers from the database on every
 * count and child request, so updateContent only has to notify it.
 */
package com.melrelix.motorsports;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melrelix.motorsports.content.subaru.SubaruItem;

import fi.solnotec.log.Logger;

import java.util.List;

/**
 * This {@link android.app.Fragment} shows the navigation drawer menu: the index filters,
 * each driver as a child of the Drivers group, and the Guestbook, Settings and About pages.
 */
public class NavigationDrawerFragment extends Fragment {
    private static final String TAG = "NavigationDrawerFragment";

    /**
     * Group of the drivers, whose children are the driver items.
     */
    private static final int DRIVERS_GROUP_INDEX = 6;

    /**
     * Group that only divides the menu.
     */
    private static final int DIVIDER_GROUP_INDEX = 8;

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int groupPosition, int childPosition, SubaruItem item, boolean drawerNavigation);
    }

    private ExpandableListView mListView = null;
    /**
     * Null until onCreateView runs, which is why updateContent checks it before notifying.
     */
    private MenuAdapter mAdapter = null;
    /**
     * Starts empty, so the adapter reports no groups until onCreateView loads the titles.
     */
    private String[] mGroupTitles = new String[0];
    /**
     * -1 means nothing is selected. A selected group with child -1 highlights the group row
     * itself, and any other child highlights that driver row.
     */
    private int mSelectedGroup = -1;
    private int mSelectedChild = -1;

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logD(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The order of this array sets the group positions, so the drivers and divider index
        // constants must match its entries.
        mGroupTitles = getResources().getStringArray(R.array.index_filter_category_text);
        mAdapter = new MenuAdapter(inflater);

        mListView = (ExpandableListView) rootView.findViewById(R.id.navigation_drawer_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so the list does not expand the group. Only
                // the drivers group (6) returns false, so only it expands. The divider (8) is
                // never selected, and its click is just consumed.
                if (groupPosition != DIVIDER_GROUP_INDEX) {
                    selectItem(groupPosition, -1);
                }
                // The drivers group expands to show the drivers
                return groupPosition != DRIVERS_GROUP_INDEX;
            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                selectItem(groupPosition, childPosition);
                // Returning true marks the child click as handled.
                return true;
            }
        });

        return rootView;
    }

    /**
     * Handles a click on the menu: highlights the item, closes the drawer and tells the activity.
     */
    private void selectItem(int groupPosition, int childPosition) {
        // The old current position is copied to previous before the new one is stored, so these
        // two calls must stay in this order.
        SubaruApplication.setNavigationDrawerPreviousPosition(
                SubaruApplication.getNavigationDrawerCurrentGroupPosition(),
                SubaruApplication.getNavigationDrawerCurrentChildPosition());
        SubaruApplication.setNavigationDrawerCurrentPosition(groupPosition, childPosition);
        setSelected(groupPosition, childPosition);

        // If the activity has no drawer layout, the closing step is skipped. The menu sits on the
        // right edge, so it closes with Gravity.RIGHT. The hosting activity must implement
        // NavigationDrawerCallbacks, or the cast below throws ClassCastException.
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }

        ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(
                groupPosition, childPosition, getSubaruItem(groupPosition, childPosition), true);
    }

    /**
     * Sets the highlighted menu item. May be called before the view exists.
     */
    public void setSelected(int groupPosition, int childPosition) {
        // Example: choosing driver child 2 stores 6 and 2, so the Drivers header is not activated
        // but the third driver row is. Choosing group 3 stores 3 and -1, which activates only that
        // header.
        mSelectedGroup = groupPosition;
        mSelectedChild = childPosition;
        updateContent();
    }

    /**
     * @return The driver item of the given child of the drivers group, or null.
     */
    public SubaruItem getSubaruItem(int groupPosition, int childPosition) {
        // Queries the database on each call. A child outside the driver list, or a position in any
        // other group, gives null.
        List<SubaruItem> drivers = getDrivers();
        if (groupPosition == DRIVERS_GROUP_INDEX && childPosition >= 0 && childPosition < drivers.size()) {
            return drivers.get(childPosition);
        }
        return null;
    }

    /**
     * Refreshes the menu from the database. May be called before the view exists.
     */
    public void updateContent() {
        // Notifying makes the list call getChildrenCount again, which rereads the drivers, so
        // added or removed drivers appear.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private List<SubaruItem> getDrivers() {
        return SubaruApplication.getDatabase().getItemsWithType(SubaruItem.Type.DRIVER);
    }

    /**
     * Adapter of the menu groups and the driver children.
     */
    private class MenuAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;

        MenuAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getGroupCount() {
            return mGroupTitles.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only the drivers group has children, one for each driver item currently in the
            // database.
            return groupPosition == DRIVERS_GROUP_INDEX ? getDrivers().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroupTitles[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getSubaruItem(groupPosition, childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getGroupTypeCount() {
            // There are two group row types, the divider and a titled row, so the list only
            // recycles a convertView of the same kind into a row.
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            return groupPosition == DIVIDER_GROUP_INDEX ? 1 : 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (groupPosition == DIVIDER_GROUP_INDEX) {
                // The divider shows no text, so a recycled divider view is returned unchanged.
                return convertView != null ? convertView : mInflater.inflate(R.layout.menu_group_divider, parent, false);
            }
            View view = convertView != null ? convertView : mInflater.inflate(R.layout.menu_group, parent, false);
            TextView text = (TextView) view.findViewById(R.id.menu_group_text);
            text.setText(mGroupTitles[groupPosition]);
            // A group is highlighted only when it was selected itself, not when one of its
            // children was.
            text.setActivated(groupPosition == mSelectedGroup && mSelectedChild == -1);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled child view is reused as it is; only its text and highlight are reset
            // below.
            View view = convertView != null ? convertView : mInflater.inflate(R.layout.menu_item, parent, false);
            TextView text = (TextView) view.findViewById(R.id.menu_item_text);
            // Drivers are listed without the co-driver part of the title
            text.setText(getSubaruItem(groupPosition, childPosition).getTitle()
                    .replaceAll(getString(R.string.menu_item_codriver_regexp), "").trim());
            // Highlighted only when both the group and the child match the stored selection.
            text.setActivated(groupPosition == mSelectedGroup && childPosition == mSelectedChild);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every driver row is selectable, so its clicks reach the child click listener.
            return true;
        }
    }
}
