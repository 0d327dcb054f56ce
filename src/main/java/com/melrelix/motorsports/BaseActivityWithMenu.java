/*
 * Adds a right-edge navigation drawer and a menu history to the base activity. setContentView
 * wraps the given layout in the drawer stub, adds the drawer and top bar fragments and creates the
 * ActionBarDrawerToggle. onPostCreate, onConfigurationChanged and toggleDrawer all use the views
 * and toggle it sets up, so it must run first. Each drawer selection is pushed onto
 * SubaruApplication's menu history. onResume re-selects the history's top entry, and the home
 * action pops entries before returning to IndexActivity.
 */
package com.melrelix.motorsports;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.melrelix.motorsports.content.subaru.SubaruItem;

import fi.solnotec.log.Logger;

public class BaseActivityWithMenu extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	private final static String TAG = "BaseActivityWithMenu";
	
	/**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    protected NavigationDrawerFragment 				mNavigationDrawerFragment;
    
    // Layouts
	protected RelativeLayout		        		mLayout = null;
	/**
	 * These hide BaseActivity's fields of the same names, so BaseActivity's own code keeps reading
	 * its copies, not the ones assigned here.
	 */
	protected DrawerLayout          				mDrawerLayout = null;
	protected FrameLayout          					mMainLayout = null;
    
    // Navigation drawer toggle
	private ActionBarDrawerToggle					mDrawerToggle;
    
	protected static final String					PREFERENCE_MENU_HISTORY = "MENU_HISTORY";	
	
	// Menu items
	protected static final int 						GUESTBOOK_ITEM_INDEX = 10;
	/**
	 * Drawer group positions 10 to 12 open their own activities; any other group leads to
	 * IndexActivity. The home action treats every group at 10 or above as a non-index entry.
	 */
	protected static final int 						SETTINGS_ITEM_INDEX = 11;
	protected static final int 						ABOUT_ITEM_INDEX = 12;
			    
	public BaseActivityWithMenu() {
		Logger.logD(TAG, "BaseActivityWithMenu()");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.logD(TAG, "onCreate()");
	}	
       
    @Override
    public void setContentView(int layoutResID) {
		
		Logger.logD(TAG, "setContentView() - Adding navigation drawer");
		
		// Add our layout to the view
		mLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.stub_navigation_drawer, null);
		mDrawerLayout = (DrawerLayout)mLayout.findViewById(R.id.drawer_layout);
	    getLayoutInflater().inflate(layoutResID, mMainLayout, true);
	    
	    // Add given resource id view
		mMainLayout = (FrameLayout)mLayout.findViewById(R.id.main_container);
	    getLayoutInflater().inflate(layoutResID, mMainLayout, true);
	    
	      
	    // Set our content view
	    super.setContentView(mLayout);
	    
	    // setup navigation drawer
		mNavigationDrawerFragment = new NavigationDrawerFragment();
        // replace removes any fragment already in drawer_container. Commits run asynchronously, so
        // the fragment's views may not exist yet when this method returns.
        getFragmentManager().beginTransaction().replace(R.id.drawer_container, mNavigationDrawerFragment).commit();
        getFragmentManager().beginTransaction().add(R.id.top_bar_container, new TopBarFragment()).commit();
		// Needs mDrawerLayout from above. The two zeros are the open and close content description
		// resources.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, 0, 0);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	    
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

	
    @Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save history
        SubaruApplication.saveMenuHistory();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Peek leaves the entry in place. This relies on mNavigationDrawerFragment having been set
		// by setContentView.
		SubaruApplication.NavigationDrawerPosition lastposition = SubaruApplication.peekMenuHistory();
    	if ( null != lastposition ) {
    		mNavigationDrawerFragment.setSelected(lastposition.groupPosition, lastposition.childPosition);
    	}
	}
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
        switch (item.getItemId()) {
        case android.R.id.home:
            
        	// drop history items that are not index items, then jump to index
    	    SubaruApplication.NavigationDrawerPosition lastposition;
    	    
            // Example: with history 0, 2, 11, 10 (10 on top), 10 and 11 are popped, and the loop
            // stops at group 2, which stays as the top entry.
            while( (lastposition = SubaruApplication.peekMenuHistory()) != null && lastposition.groupPosition >= GUESTBOOK_ITEM_INDEX ) {
            	SubaruApplication.popMenuHistory();
            }
            
	        Intent intent = new Intent(this, IndexActivity.class);
			// CLEAR_TOP reuses an IndexActivity already in the task and finishes the activities
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// Set sliding animation
			overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_leave_right);				
            
            break;
    		
        case R.id.action_navigationdrawer:

    		toggleDrawer();	
    		
			break;
		
        }
        
		// Every item is reported as handled, including ids that match neither case.
		return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
       
    	boolean handled = false;
    	
    	switch (keyCode) {
        
        // The menu key is consumed here; all other keys fall through to the default activity
        // handling.
        case KeyEvent.KEYCODE_MENU: {
            
        	toggleDrawer();	
        	handled = true;
        } break;
        
        default: {
            
        	handled = super.onKeyDown(keyCode, e);
        } break;
    	
    	}
    	
    	return handled;
    }
    
    
    /**
     * Toggles the navigation drawer
     */
    public void toggleDrawer() {
	    // The drawer is opened and closed only at the right edge.
	    if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
	    	mDrawerLayout.closeDrawer(Gravity.RIGHT);
	    } else {
	    	mDrawerLayout.openDrawer(Gravity.RIGHT);
	    }
    }

    
    @Override
    public void onNavigationDrawerItemSelected(int groupPosition, int childPosition, SubaruItem subaruItem, boolean drawerNavigation) {
    	
    	// remember the selection in the menu history
    	SubaruApplication.pushMenuHistory(new SubaruApplication.NavigationDrawerPosition(groupPosition, childPosition));
    	
    	switch ( groupPosition ) {
    	
    	case GUESTBOOK_ITEM_INDEX:
    		
        	Intent guestbookintent = new Intent(this, GuestbookActivity.class);
        	guestbookintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(guestbookintent);
        	
    		break;
    		
    	case SETTINGS_ITEM_INDEX:
    		
        	Intent settingsintent = new Intent(this, SettingsActivity.class);
        	settingsintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(settingsintent);
        	
    		break;
    		
    	case ABOUT_ITEM_INDEX:
    		
        	Intent aboutintent = new Intent(this, AboutActivity.class);
        	aboutintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(aboutintent);
        	
    		break;
    		
    	default:
        
	        // go to index
	    	Intent intent = new Intent(this, IndexActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Drawer navigation to the index resets its scroll position, whereas the home action
			// does not set this extra.
			intent.putExtra(IndexActivity.INTENT_EXTRA_RESET_SCROLL_POSITION, true);
			startActivity(intent);
	    	
    		break;
    	}
    	
		// Set sliding animation
		overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_leave_right);
    	
        onSectionAttached(groupPosition);
    }

    public void onSectionAttached(int number) {    		
        String[] filterCategoryTitle = getResources().getStringArray(R.array.index_filter_category_text);
        
        if ( 0 <= number && number < filterCategoryTitle.length) {
        	// Section title is not shown
        }
    } 
    
    /**
     * Returns null until setContentView has run.
     */
    public NavigationDrawerFragment getNavigationDrawerFragment() {
		return mNavigationDrawerFragment;
	}
	
}
