package com.privovik.gpsnotes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.privovik.gpsnotes.dbutils.NoteDBHelper;
import com.privovik.gpsnotes.defs.Note;

import java.util.ArrayList;

/**
 * Map screen with one marker per stored note. Each marker's snippet holds the note id as a decimal
 * string, which the info window and the click handler parse back.
 */
public class NotesMapActivity extends SherlockFragmentActivity implements GoogleMap.OnInfoWindowClickListener{
	
	private GoogleMap mMap;
	private NoteDBHelper notesdbH;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_notes_map);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));	
	    getSupportActionBar().setSubtitle(getResources().getString(R.string.nav_map));
		notesdbH= new NoteDBHelper(this);
		/*
		 * Get a Tracker with your Google Analytics ID (UA-XXXXX-X), so that
		 * we can send data to your Google Analytics account.
		 */
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		// Cette ID apparait lorsque l'utilisateur appui sur "Icone de l'application" dans la barre d'action
	    		finish();
	    		result = true;
	    		break;
	    	default:
	    		result = super.onOptionsItemSelected(item);
	    	break;
	    }
	    return result;
	}
	
	/**
	 * A l'ouverture de l'activité
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Pour le tracking de analytics.google
		mGaTracker.sendView("/NotesMap");
		GAServiceManager.getInstance().dispatch();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // This runs on every resume, so a map that was not available earlier is tried again each
	    // time the screen comes back.
	    setUpMapIfNeeded();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	/**
     * On vérifie sur la MAP est instancié
     */
    private void setUpMapIfNeeded() {
        // On test si la variable mMap est égal à null
        if (mMap == null) {
            // Instanciation de la MAP via le fragment
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            // Verification que l'initialisation de la Map soit done
            if (mMap != null) {
                // On appelle la méthode qui ajoute des éléments a notre Map
                setUpMap();
            }
        }
    }
    /**
     * This is called once, after getMap() first returns non-null. Markers are added before the
     * camera is fitted to them.
     */
    private void setUpMap() {
    	// Recupération des notes dans un ArrayList
    	final ArrayList<Note> notes =  queryNotes();
    	// On place les Notes sur la Map
    	placeNotes(notes);
    	// Ajoute un bouton qui permet de se géolocaliser
    	mMap.setMyLocationEnabled(true);
    	// Activation du Listener sur le clique d'une fenetre d'info
    	mMap.setOnInfoWindowClickListener(this);
    	//Reajuster la map automatiquement pour voir l'ensemble de toutes les notes	
    	final LatLngBounds.Builder bounds = new LatLngBounds.Builder();   	

    	// The camera fit with newLatLngBounds and 50 pixels of padding needs the map view to have
    	// a size, so it waits for a layout pass instead of running here.
    	final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
    	if (mapView.getViewTreeObserver().isAlive()) {
    	    // The listener removes itself once the camera is fitted, so a later global layout
    	    // keeps the user's view.
    	    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    	        @Override
    	        public void onGlobalLayout() {
    				// On ajoute toute les sources de tous les markeurs à la limite
    	            try{
        				// With no notes, bounds.build() throws IllegalStateException, and the
        				// catch leaves the camera where it was.
        				for (int i=0; i<notes.size(); i++) {
        					bounds.include(new LatLng(notes.get(i).getLatitude(),
        							notes.get(i).getLongitude()));
        				}
        				// Permet de cencrer la zone d'affichage et de zoomer dans ce périmetre par le calcul d'une zone via les markeurs.
        				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
        				mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    	            } catch (Exception e) {
    	            	e.printStackTrace();
    	            }
    	        }
    	    });
    	}
    }
    
    // Evénement au clique sur la fenetre d'info
	@Override
	public void onInfoWindowClick(Marker mark) {
		// Création d'un extra            	
		Bundle extra=new Bundle();
		// On ajoute dans l'extra l'id de la note pour l'utilisation a sont arrivée EX:{"noteId:4}
		extra.putInt("noteId", Integer.valueOf(mark.getSnippet()));
		// Création de l'intent en passant le contexte => autre activité (destination) + transmition extra
		final Intent iNoteDetail = new Intent(this,NoteDetailActivity.class);
		// Integer.valueOf above throws NumberFormatException unless the snippet is a plain
		// integer.
		iNoteDetail.putExtras(extra);
		//Finish l'activité en cours
		finish();
		// On ouvre une nouvelle activité "iNoteDetail"
		startActivity(iNoteDetail);
	}
    
    private void placeNotes(ArrayList<Note> lstNotes){
    	if (lstNotes!=null) {
	    	for (int i=0; i<lstNotes.size(); i++) {
	    		// The snippet carries only the note id. Both render and onInfoWindowClick parse it
	    		// with Integer.valueOf, so it must stay a plain integer.
	    		mMap.addMarker(new MarkerOptions()
	    		.position(new LatLng(lstNotes.get(i).getLatitude(),
	    				lstNotes.get(i).getLongitude()))
	    		.snippet(String.valueOf(lstNotes.get(i).getId())));
	    	}
	    	// One adapter serves all markers and holds the same list. A null list leaves the map
	    	// with no markers.
	    	mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(lstNotes));
    	}
    }
    
    
    private ArrayList<Note> queryNotes(){
    	// This never returns null. A null cursor yields an empty list.
    	ArrayList<Note> lstNotes =new ArrayList<Note>();
    	// Connection à la BDD
    	notesdbH.open();
    	// Appel de la méthode qui retourne toute les notes de la bdd    	
    	Cursor c = notesdbH.fetchDetailAllNotes();
    	// Rempli la liste avec les notes
    	if (c!=null) {
    		// Column indexes follow the projection order in fetchDetailAllNotes: 0 id, 1 local
    		// date, 2 title, 3 text, 4 latitude, 5 longitude, 6 bearing, 7 speed, 8 accuracy, 9
    		// provider. The photo at 10 is not read.
    		c.moveToFirst();
	    	// Fait la liste jusqu'à la derniere note.
	    	while (!c.isAfterLast()) {
	    		Note note=new Note();
	    		note.setId(Integer.valueOf(c.getString(0)));
	    		note.setLDateTime(c.getString(1));	    	
	    		note.setTitle(c.getString(2));
	    		note.setNote(c.getString(3));
	    		// addNote stores these numbers as text, so they are parsed back with
	    		// Double.valueOf.
	    		note.setLatitude(Double.valueOf(c.getString(4)));
	    		note.setLongitude(Double.valueOf(c.getString(5)));
	    		note.setBearing(Double.valueOf(c.getString(6)));
	    		note.setSpeed(Double.valueOf(c.getString(7)));
	    		note.setAccuracy(Double.valueOf(c.getString(8)));
	    		note.setProvider(c.getString(9));
	    		lstNotes.add(note);
				// On passe à la note suivante
				c.moveToNext();
			}
			c.close();
    	}
    	// Déconnection à la BDD, une fois les notes lues
    	notesdbH.close();
    	return lstNotes;
    }
    
    /**
     * Replaces the whole info window with one inflated layout that is reused for every marker, so
     * render must set every field each time.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        
    	private final View mContents;
    	private final ArrayList<Note> mNotes;
   	
    	CustomInfoWindowAdapter(ArrayList<Note> notes) {
    		mNotes=notes;
    		mContents = getLayoutInflater().inflate(R.layout.custom_marker_window, null);
        }
    	
    	@Override
    	public View getInfoContents(Marker marker) {
    	    // The map only asks for this when getInfoWindow returns null, which it never does
    	    // here.
    	    return null;
    	}
    	
    	@Override
    	public View getInfoWindow(Marker marker) {
    		render(marker, mNotes, mContents);
    	    return mContents;
    	}
    	
    	/**
    	 * Finds the note by the id held in the snippet, using a linear scan over the list given to
    	 * the adapter.
    	 */
    	private void render(Marker marker,ArrayList<Note> notes, View view) {
    		TextView tvTitle=((TextView)view.findViewById(R.id.tvMarkerTitle));
    		TextView tvDate=((TextView)view.findViewById(R.id.tvMarkerDate));
    		// Récupération de l'ID de la note selectionnée
    		int mId=Integer.valueOf(marker.getSnippet());
    		// On parcours la liste des notes à la recherche de la bonne note.
			int idx = -1;
			for (int i=0; i<notes.size(); i++ ){
				if (mId==notes.get(i).getId()) {
					idx=i;
					break;
				}
			}
			// An empty title shows the notitle string instead.
			if (!notes.get(idx).getTitle().equalsIgnoreCase("")) {
		 		tvTitle.setText(notes.get(idx).getTitle());
		 	} else {
		 		tvTitle.setText(getString(R.string.notitle));
		 	}
    		
    		tvDate.setText(notes.get(idx).getLDateTime());
    	}
    }
}
