/*
 * Shows the device's current position as cards and on an embedded map, and lets the user start a
 * note for it. Fixes from the GPS and network providers arrive in onLocationChanged. It stores the
 * raw values and their string forms in fields, updates the text views, feeds the map through the
 * LocationSource listener and starts a background reverse geocode that fills the city and address
 * views. Updates are requested in onResume and removed in onPause, onDestroyView, onDestroy and
 * when a note is started. The map lives in a nested MapFragment added on the first resume, which
 * hands its map back to this fragment for setup.
 */
package com.privovik.gpsnotes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.privovik.gpsnotes.utils.Calculations;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.Toast;

public class GpsFragment extends SherlockFragment implements  
		LocationListener,LocationSource 
		{
	
	/**
	 * Set by MapFragment once its map exists; null until then, and setUpMap returns early while it
	 * is null.
	 */
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	/**
	 * The map's location callback, set by activate and cleared by deactivate; onLocationChanged
	 * forwards fixes only while it is set.
	 */
	private OnLocationChangedListener mListener;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
								
	LinearLayout ltMapContainer;
	/**
	 * Created and added on the first onResume only; later resumes reuse it.
	 */
	MapFragment supportMap;
    TextView tLatitude;
    TextView tLongitude;
    TextView tAccuracy;
    TextView tSpeed;
    TextView tCity;
    TextView tAddress;
    TextView tLocalTime;
    TextView tLocalDate;
    TextView tUTCDate;
    
    UtcDigitalClock dcUTCTime;
    DigitalClock dcLocalTime;
    
    ImageView ivProvider;
    
    LocationProvider Lp;
    Location myLocation; 
    Calculations calculations;
    
    /**
     * Written by the geocode task on its background thread and read in its onPostExecute on the UI
     * thread; it holds at most one result.
     */
    List<Address> addresses; 
    
    
    //Variables used to pass these parameters to note it activity 
    String sLat;
    String sLon;
    String sSpeed;
    String sBearing;
    String sAccu;
    String sProv;
    
    Typeface tf;
    LocationManager locationManager;
    
    // Integers used for unit conversion and capabilities
    int unitsType = 0;
    
    /**
     * Unit suffixes with a leading space, appended after converted values; they stay empty if
     * pref_units is neither 1 nor 2.
     */
    String distanceUnit = "";
    String speedUnit = "";
    final int RQS_GooglePlayServices = 1;
    
    //variables used to update the values when units changed
    double sp=0;
    /**
     * Raw accuracy and speed from the last fix, as Location reports them (meters and meters per
     * second); both are 0 before any fix, so onResume then shows converted zeros.
     */
    double ac=0;
    
    /**
     * Menu item ids matched in onOptionsItemSelected; onCreateOptionsMenu adds the NOTE item.
     */
    private static final int MAP = 1, NOTE = 2;
    /**
     * Returns a new instance of this fragment
     */
    public static final GpsFragment newInstance() {
    	return new GpsFragment();
    }
    
    public GpsFragment(){
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
      // Get preferences units
      unitsType = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("pref_units", "1"));
      // Value 1 picks the imperial suffixes and 2 the metric ones; the default "1" applies when
      // the preference was never set.
      if (unitsType == 1) 
	    {
		  	distanceUnit=" "+getString(R.string.distance_imperial);
		  	speedUnit=" "+getString(R.string.speed_imperial);
	    }else if (unitsType == 2 ) 
	    {
			distanceUnit=" "+getString(R.string.distance_metric);
			speedUnit=" "+getString(R.string.speed_metric);
	    } 
	    
      Log.v("GF","on create");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		// Inflated without attaching, since the fragment manager adds the returned view to the
		// container itself.
		View V = inflater.inflate(R.layout.gps_fragment_lt_cards, group, false);
		
	     
		tLocalDate = (TextView) V.findViewById(R.id.tvLocalDate);
		tUTCDate = (TextView) V.findViewById(R.id.tvUTCDate);
		tLatitude =(TextView) V.findViewById(R.id.tvValLatitude);
		tLongitude =(TextView) V.findViewById(R.id.tvValLongitude);
		tAccuracy =(TextView) V.findViewById(R.id.tvValAccuracy);
		tSpeed =(TextView) V.findViewById(R.id.tvValSpeed);		
		tCity =(TextView) V.findViewById(R.id.tvValCity);
		tAddress =(TextView) V.findViewById(R.id.tvValAddress);
				
		ivProvider = (ImageView) V.findViewById(R.id.ivCell);
		dcUTCTime = (UtcDigitalClock) V.findViewById(R.id.dcUTCTime);
		dcLocalTime = (DigitalClock) V.findViewById(R.id.dcLocalTime);
		
		// Created before checkLocationProviders registers this fragment as listener, because
		// onLocationChanged needs it to format every fix.
		calculations = new Calculations();
		
		//Location Manager to handle gps and network location
		myLocation=null;
		
		//Get System service for LocationManager
	    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	    
		//Check if Location services gps and network are active and invoke Listener
	    checkLocationProviders();
      
        getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		getSherlockActivity().getSupportActionBar().setSubtitle(getResources().getString(R.string.nav_home));
		
		// The tracker is used in onStart, which the fragment lifecycle runs after this method.
		mGaInstance = GoogleAnalytics.getInstance(getSherlockActivity());
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		if (saved!=null)
		{
			Log.v("GF","Saved not null");
		}	else 
		{
			Log.v("GF","Saved null");
		}
		return V;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	    
		// Google Analytics Tracking
		mGaTracker.sendView("/GPSFragment");
		// Sends queued analytics hits now instead of waiting for the next scheduled dispatch.
		GAServiceManager.getInstance().dispatch();
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(this);
	}	
	@Override
	public void onPause() {
	   super.onPause();
	   Log.v("GF","on pause");
	   // Stops fix updates while the fragment is not in the foreground; onResume registers again
	   // through checkLocationProviders.
	   locationManager.removeUpdates(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Dates are refreshed only here, so they show the day of the last resume.
		displayDate();
		Log.v("GF","on resume");
		// Get preferences units
		unitsType = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("pref_units", "1"));
		
	     // Settings may have changed while paused, so the units are read again and the last
	     // accuracy and speed are redrawn from ac and sp. For example, with unitsType 2 both
	     // values pass through distanceToSystem and speedToSystem and get the metric suffixes.
	     if (unitsType == 1) 
	     {
			distanceUnit=" "+getString(R.string.distance_imperial);
			speedUnit=" "+getString(R.string.speed_imperial);
		 }else if (unitsType == 2 ) 
		 {
			distanceUnit=" "+getString(R.string.distance_metric);
			speedUnit=" "+getString(R.string.speed_metric);
		 } 
		 tAccuracy.setText(calculations.distanceToSystem(ac,unitsType)+distanceUnit);
		 tSpeed.setText(calculations.speedToSystem(sp,unitsType)+speedUnit);
		 
		 checkLocationProviders();
		 //Resume map: its fragment is added once, on the first resume
		 if(supportMap == null) {
			 supportMap = new MapFragment();
			 // The back reference lets MapFragment's onActivityCreated store the map in mMap and
			 // start the setup.
			 supportMap.gps = this;
		      	    
			 FragmentTransaction  fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			 fragmentTransaction.add( R.id.ltMapContainer, supportMap );
			 // The commit is asynchronous, so the map is not there when onResume returns;
			 // MapFragment finishes the setup later.
			 fragmentTransaction.commit();
			}else
			{
				// The map's fragment already exists, so only the map's location source and UI
				// settings are applied again, once the map is there.
				setUpMap();
			}

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// The note action is always shown in the action bar, together with its text.
		menu.add(0, NOTE, 0, "Note").setIcon(android.R.drawable.ic_menu_myplaces).setTitle(getString(R.string.noteit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Bundle B = new Bundle();
		
	    switch (item.getItemId()) {
	    case MAP:
	        return true;
	    case NOTE: 	    	
	    	// Fixed order: local date, local time, UTC date, UTC time, latitude, longitude,
	    	// accuracy, speed, bearing, provider; the note screen receives it under key P.
	    	String[] sParams = {String.valueOf(tLocalDate.getText()),String.valueOf(dcLocalTime.getText()),String.valueOf(tUTCDate.getText()),String.valueOf(dcUTCTime.getText()),sLat,sLon,sAccu,sSpeed,sBearing,sProv};
	    	
	    	// Index 4 is sLat, which is null until the first fix, so a note can only start once a
	    	// position exists; otherwise a toast asks the user to wait.
	    	if (sParams[4]!=null)
	    	{
	    		B.putStringArray("P", sParams);
	    		Intent I = new Intent (getSherlockActivity(),NoteItMapActivity.class);
	    		I.putExtras(B);
	    		startActivity(I);
	    		// Updates stay off until this fragment resumes again.
	    		locationManager.removeUpdates(this); // Unlisten to gps's location	    		
	    	}  else
	    	{
	    		Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.wait_location_acq), Toast.LENGTH_SHORT).show();
	    	}
	    		    	
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onDestroyView() {
	    // Updates are removed before the views go away, since onLocationChanged writes to them.
	    locationManager.removeUpdates(this);
	    super.onDestroyView();
	}

	
	//OnLocationChanged
	@Override
	public void onLocationChanged(final Location loc) {
				// Provider names are compared without case; a fix from any other provider leaves
				// the icon as it was.
				if (loc.getProvider().equalsIgnoreCase("network"))
				{
					ivProvider.setImageResource(R.drawable.celltower_on_16);
				} else if (loc.getProvider().equalsIgnoreCase("gps"))
					{
						ivProvider.setImageResource(R.drawable.gps_on_16);
					}
				// Raw values are kept for the redraw in onResume, and string copies are kept for
				// the note intent.
				sp = loc.getSpeed();
				ac = loc.getAccuracy();
				sLat = String.valueOf(loc.getLatitude());
				sLon = String.valueOf(loc.getLongitude());
				sSpeed = String.valueOf(loc.getSpeed());
				sAccu = String.valueOf(loc.getAccuracy());
				sBearing = String.valueOf(loc.getBearing());
				sProv = String.valueOf(loc.getProvider());
							
				tLatitude.setText(calculations.convertToDMS(loc.getLatitude(), "Lat"));
				tLongitude.setText(calculations.convertToDMS(loc.getLongitude(), "Lon"));
				tAccuracy.setText(calculations.distanceToSystem(loc.getAccuracy(), unitsType)+distanceUnit);
				tSpeed.setText(calculations.speedToSystem(loc.getSpeed(), unitsType)+speedUnit);
				
				myLocation = loc;
				// The map only gets fixes after it has called activate; each fix also moves the
				// camera to that point at zoom level 10.
				if (mListener != null) 
				{
					mListener.onLocationChanged(loc);
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							  new LatLng(loc.getLatitude(), loc.getLongitude()), 10));
				}
				
				//Get address from location
				new getAddress().execute();
				
						
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Reapplies the map's settings; this does nothing while the map is not ready.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		setUpMap();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		// Geocodes again from the stored myLocation, not from a new fix.
		new getAddress().execute();
		setUpMap();
		
	}
	
	private void checkLocationProviders() 
	    {
	    	// With neither GPS nor network enabled, only a dialog offering the location settings
	    	// appears and no updates are requested until a later resume checks again. Otherwise
	    	// GPS is asked for updates with a minimum time of 45000 ms and a minimum distance of
	    	// 50 m, and network with 30000 ms and 100 m, both delivered to this listener.
	    	if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
	    	{
	    			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	    			dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
	    			dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() 
	    			{
	    					@Override
	    					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    								Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    								startActivity(myIntent);
	    					}
	    			});
	    			dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
	    			{
	    					@Override
	    					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    					}
	    			});
	    			dialog.show();
	
	    	} else
	    		{
	    			// Check GPS provider
	    			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 45000, 50, this);
	    			// Check NETWORK provider
	    			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 100, this);
	    		}
	    }
	
	/**
	 * Shows today's date twice with the same short locale pattern, once in the device time zone
	 * and once in UTC; near midnight the two can differ by a day.
	 */
	private void displayDate()
	{
		// Short date pattern of the default locale, used for both local and UTC dates
		String DatePattern = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())).toPattern();

		SimpleDateFormat sdf = new SimpleDateFormat(DatePattern);
		SimpleDateFormat udf = new SimpleDateFormat(DatePattern);
		
		udf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		String UTCDate = udf.format(new Date());
		String Date = sdf.format(new Date());
		tLocalDate.setText(Date);
		tUTCDate.setText(UTCDate);
	
	}
		
	
	/**
	 * Reverse-geocodes myLocation off the UI thread and shows the result; each fix and each status
	 * change starts a new task.
	 */
	private class getAddress extends AsyncTask<String, String, Boolean>
	{
		
		@Override
		protected Boolean doInBackground(String ... params)
		{
			try{
				// Locale.ENGLISH makes the place names come back in English whatever the device
				// locale.
				Geocoder geocoder = new Geocoder(getSherlockActivity(), Locale.ENGLISH );

				// Any exception, including one from a null myLocation before the first fix,
				// returns false and leaves addresses as it was.
				addresses = geocoder.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);// Here 1 represent max location result to returned, by documents it recommended 1 to 5
				return true;
			}catch (Exception e)
			{
				return false;
			}
	    }
		@Override
	    protected void onPostExecute(final Boolean success)
		{
			// The success flag is not read; the views show whatever addresses holds, or empty text
			// when it has no entry.
			if (addresses != null && !addresses.isEmpty())
    		{
				Address returnedAddress = addresses.get(0);
				String City = "";
				
				// There may be some non available information
				try {
					// Each part is added with its separator only if present, since calling concat
					// on a null part throws and is caught. With no sub-admin area, admin area A
					// and country C, the city reads "A, C".
					City+=returnedAddress.getSubAdminArea().concat(", ");
				}catch (NullPointerException npe)
				{
					// Do nothing
				}
				try {
					City+=returnedAddress.getAdminArea().concat(", "); 
				}catch (NullPointerException npe)
				{
					// Do nothing
				}
				try {
					City=City.concat(returnedAddress.getCountryName());
				}catch (NullPointerException npe)
				{
					// Do nothing
				}
				
				// The feature name goes to the address view as returned.
				String Feature = returnedAddress.getFeatureName();
				tCity.setText(City);
    			tAddress.setText(Feature);
    		}	
			else
    		{
				// getResources needs an attached fragment, and the task can finish after the
				// fragment has been detached.
				if (isAdded()) // to test if fragment is attached to the parent
				{
					tCity.setText(getResources().getString(R.string.empty_string));
    				tAddress.setText(getResources().getString(R.string.empty_string));
				}    				
    		}
		}
	}
	
	 /**
	  * Looks up the Maps app by package name; a NameNotFoundException means it is not installed.
	  */
	 public boolean isGoogleMapsInstalled()
	    {
	        try
	        {
	            getSherlockActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	            return true;
	        } 
	        catch(PackageManager.NameNotFoundException e)
	        {
	            return false;
	        }
	    }

	/**
	 * Called from MapFragment once the map exists; with the Maps app present it applies the map
	 * setup, otherwise it asks the user to install the app.
	 */
	private void setUpMapIfNeeded() {  
	    if (isGoogleMapsInstalled())
	    {  
	        if(mMap != null) 
	        {  
	        	Log.v("GF","setUpMapIfNeeded - mMap not null");
	        	setUpMap();  
	        }
	        else
	        	
	        {  
	        	Log.v("GF","setUpMapIfNeeded - mMap null - launching setUpMap");
	            GoogleMapOptions options = new GoogleMapOptions();
	                options.zOrderOnTop(true);
	           
	            
	        } 
	    }
	    else
	    {   
	            // Not cancelable, so the dialog closes only through its Install button.
	            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	            builder.setMessage("Install Google Maps ?");
	            builder.setCancelable(false);
	            builder.setPositiveButton("Install", getGoogleMapsListener());
	            AlertDialog alertDialog = builder.create();
	            alertDialog.show();
	        
	    }
	}
	    
	/**
	 * The map's fragment, a public class so that the fragment manager can create it again when it
	 * restores the activity. A restored one serves no GpsFragment, since MainActivity then shows a
	 * new one, which adds its own, so it removes itself.
	 */
	public static class MapFragment extends SupportMapFragment {
		/**
		 * Set by GpsFragment right after construction; null when the fragment manager has
		 * recreated this fragment.
		 */
		GpsFragment gps;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (gps == null) {
				getFragmentManager().beginTransaction().remove(this).commit();
				return;
			}
			// Stores the map on the owning fragment; when getMap gives null, setup is skipped and
			// later setUpMap calls return early.
			gps.mMap = getMap();
			if (gps.mMap!=null)
			{
				Log.v("GF","OnResume -smf on act created- map not null");
				gps.setUpMapIfNeeded(); 
			} else 
			{
				Log.v("GF","OnResume -smf on act created- map null");
			}
		}
	}

	private void setUpMap() {  
		// The map may not be ready yet
		if (mMap == null)
		{
			return;
		}
		Log.v("GF","setUpMap - Creating Map Settings");
		// Makes the map take its position from this fragment's fixes, through activate and
		// onLocationChanged, instead of from its own provider.
		mMap.setLocationSource(this);
		mUiSettings = mMap.getUiSettings();
		// Shows the my-location marker, fed by this location source, but hides the my-location and
		// zoom buttons.
		mMap.setMyLocationEnabled(true);
		mUiSettings.setMyLocationButtonEnabled(false);
	    mUiSettings.setZoomControlsEnabled(false);
		    }
	    
	
        /**
         * Opens the Maps app's store page through a market URI when Install is pressed.
         */
        public DialogInterface.OnClickListener getGoogleMapsListener()
        {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
                {
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                          Uri.parse("market://details?id=com.google.android.apps.maps"));
                                startActivity(intent);
                        }
                };
                return listener;
        }

	@Override
	public void activate(OnLocationChangedListener listener) {
			// Called by the map after setLocationSource; from then on onLocationChanged forwards
			// each fix.
			mListener = listener;
	}
	@Override
	public void deactivate() {
	    // Stops forwarding; the camera also stops following fixes.
	    mListener = null; 
	}	
	
}
