/*
 * Hosts the app's two tabs, GPS and NOTES, in the action bar and swaps the matching fragment into
 * the main content area when a tab is selected. On creation it makes sure the database exists, by
 * creating it and then opening and closing it, before the tabs are built. The options menu opens
 * the settings screen.
 */
package com.privovik.gpsnotes;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.privovik.gpsnotes.dbutils.DataBaseHelper;

public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener 
	{
			
		@Override
		public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_main);
        
	        //SQLite stuff
	        DataBaseHelper myDbHelper = new DataBaseHelper(this);
	        /**
	         * Create a write able database which will trigger its
	         * creation if it doesn't already exist.
	         */
	        try 
	        {			 
	        	// A failure here is only logged, so startup goes on to the open below.
	        	myDbHelper.createDataBase();
	      
	        } catch (Exception e) 
	        {
	        	Log.v("GPS NOTES", e.getMessage());
	        }
	        
	        try 
	        {			 
	        	// This step only checks that the database opens, so the handle is closed at once;
	        	// an SQLException is rethrown and ends onCreate.
	        	myDbHelper.openDataBase();
	        	myDbHelper.close();
	        }catch(SQLException sqle)
	        {
	        	throw sqle;
	        }
	        
	        showTabsNav();
	   
	    }
		
		
		/**
		 * Create tabs
		 */
		private void showTabsNav()
			    {
			        ActionBar ab = getSupportActionBar();
			        
			        ab.setDisplayUseLogoEnabled(true);
					// The first tab added becomes selected, which shows GpsFragment at startup
					// through onTabSelected.
					ab.addTab(ab.newTab().setText("GPS").setTabListener(this));
					//Another tab
					ab.addTab(ab.newTab().setText("NOTES").setTabListener(this));
				    ab.setDisplayShowHomeEnabled(true);
				    ab.setDisplayShowTitleEnabled(true);
			        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			    }
		
		
	    @Override
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Log.d("TestTheSherlockActivity",  tab.getText() + " TAB RESELECTED");
	    }

	    @Override
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ignoredFt) 
	    {
	    	
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        // A separate transaction is used and committed here instead of the one passed in. Each
	        // selection creates a new fragment, so the replaced fragment's state, such as
	        // GpsFragment's map, is not kept.
	        FragmentTransaction ft = fragmentManager.beginTransaction();

	        //replacing fragment based on item selected
	        if(tab.getText() == "GPS")
	        {
	            Fragment fGps = new GpsFragment();
	            ft.replace(R.id.MainContent, fGps);
	            ft.commit();
	        }
	        else if(tab.getText() == "NOTES")
	        {
	            Fragment fNotes = new NotesFragment();
	            ft.replace(R.id.MainContent, fNotes);
	            ft.commit();
	        }
     
	        Log.d("TestTheSherlockActivity",  tab.getText() + " TAB CLICKED");
	        
	    }
	    @Override
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Log.d("TestTheSherlockActivity",  tab.getText() + " TAB UNSELECTED");
	    }
	    
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) 
	    {
		 	// Inflate the menu; this adds items to the action bar if it is present.
	    	getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		 	return true;
		}

	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId())
		     {
		     	case R.id.menu_settings:
		    	 // GpsFragment reads pref_units again in onResume, after this screen returns.
		    	 Intent I = new Intent(this,SettingsActivity.class);
		    	 startActivity(I);
		    	 return true;
		     	default:
	            // If we got here, the user's action was not recognized.
	            // Invoke the superclass to handle it.
	            return super.onOptionsItemSelected(item);
		     }
		}
		


	}
