/*
 * Shows the saved notes in a list backed by a NoteDBHelper cursor and SimpleNoteAdapter. A tap
 * opens NoteDetailActivity with the note's id, and a long press asks for confirmation, then
 * deletes the note together with its photo path and reloads the list. The menu opens
 * NotesMapActivity or writes every note as a KML placemark to a timestamped file. Each time the
 * view is created, it also copies the database file to the external storage root.
 */
package com.privovik.gpsnotes;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.privovik.gpsnotes.adapters.SimpleNoteAdapter;
import com.privovik.gpsnotes.dbutils.NoteDBHelper;
import com.privovik.gpsnotes.defs.Note;
import com.privovik.gpsnotes.utils.AppRater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.boehn.kmlframework.kml.Feature;
import org.boehn.kmlframework.kml.Folder;
import org.boehn.kmlframework.kml.Kml;
import org.boehn.kmlframework.kml.KmlException;
import org.boehn.kmlframework.kml.Placemark;
import org.holoeverywhere.app.AlertDialog;

public class NotesFragment extends SherlockListFragment {
	
	/**
	 * Ids for the map and export menu items.
	 */
	private static final int MAPMODE = 1;
	private static final int EXPORT = 2;
	private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
	
	@Override
    public void onActivityCreated(Bundle savedState) {
      super.onActivityCreated(savedState);
      
      // The list is filled before the click listeners are attached; onResume refills it each time
      // the fragment returns.
      updateList();
      
  	ListView lv = getListView();
      lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

  		@Override
  		public boolean onItemLongClick(AdapterView<?> parent, View v,
  				int position, long id) {
  			
  			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
  			builder.setTitle(getString(R.string.confirm));
  			builder.setMessage(getString(R.string.delete_confirm));
  					
  			builder.setPositiveButton(getString(R.string.positive), new DialogInterface.OnClickListener(){
  				@Override
  				public void onClick(DialogInterface dialog, int buttonId) {
  					NoteDBHelper nDBH = new NoteDBHelper(getActivity());
  					nDBH.open();
  					// The note is fetched first only to pass its photo path to deleteNote; a
  					// missing note passes null. The list reloads only when the delete reports
  					// success.
  					Note note = nDBH.fetchNote((int) id);
  					Boolean response = nDBH.deleteNote(id,note == null ? null : note.getPhotoPath(),getSherlockActivity());
  					nDBH.close();
  					if (response){
  						Toast.makeText(getSherlockActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
  						updateList();
  					}else{
  						Toast.makeText(getSherlockActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
  					}
  				}
  			});
  			builder.setNegativeButton(getString(R.string.negative),null);
  			builder.show();



  			// Returning true consumes the long press, so the item's ordinary click does not also
  			// fire.
  			return true;
  		}
      });
      
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
  		@Override
  		public void onItemClick(AdapterView<?> parent, View v, int position,
  				long id) {
  			
  				Bundle bundle = new Bundle();
  				// The row id is passed as an int, so ids must fit in that range.
  				bundle.putInt("noteId", Integer.valueOf(Long.toString(id)));
  				
  				Intent iNoteDetail = new Intent(getSherlockActivity(), NoteDetailActivity.class);
  				iNoteDetail.putExtras(bundle);
  				startActivity(iNoteDetail);
  			
  		}
      	
      });

    }
	
	private void updateList(){
	NoteDBHelper nDBH = new NoteDBHelper(getSherlockActivity());
    nDBH.open();
    Cursor cursor = nDBH.fetchAllNotes();
	nDBH.close();
	// Columns map to views by position: _id, ldatetime, title and photo fill the id, date, title
	// and picture views.
	String[] from = new String[] { "_id", "ldatetime", "title" , "photo"};
	int[] to = new int[] { R.id.tvNoteId,R.id.tvNoteDate, R.id.tvNoteTitle, R.id.ivPic };
	// The list's previous cursor goes with its adapter
	if (getListAdapter() != null) ((SimpleNoteAdapter) getListAdapter()).getCursor().close();
	SimpleNoteAdapter notes = new SimpleNoteAdapter(getSherlockActivity(), R.layout.notes_row, cursor, from, to);
	setListAdapter(notes);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Required for onCreateOptionsMenu and onOptionsItemSelected of this fragment to be
	    // called.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		getSherlockActivity().getSupportActionBar().setSubtitle(getResources().getString(R.string.nav_list));
		
		AppRater ar = new AppRater();
		ar.app_launched(getSherlockActivity());
	  View v = inflater.inflate(R.layout.notes_fragment_lt,group,false);
	  mGaInstance = GoogleAnalytics.getInstance(getSherlockActivity());
	  mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
	  // The database backup runs on every view creation, before the view is returned.
	  bcpDB();
	  
	  return v;
	}
	
	 @Override
	    public void onStart(){
	        super.onStart();
	    	mGaTracker.sendView("/NotesListFragment");
	    	GAServiceManager.getInstance().dispatch();
	    }
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		
			menu.add(0,MAPMODE,1,"Map").setIcon(android.R.drawable.ic_menu_mapmode).setTitle(getString(R.string.mapmode)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			// Export has order 0, so it is placed before Map, which has order 1.
			menu.add(0,EXPORT,0,"Export").setIcon(android.R.drawable.ic_menu_upload).setTitle(getString(R.string.kml_export)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		
		switch (item.getItemId()) {
			case MAPMODE:
				Intent iMapActivity = new Intent(getSherlockActivity(), NotesMapActivity.class);
				startActivity(iMapActivity);
				break;
			case EXPORT:
				//save KML
				exportKML();
				break;
			default:
				rtn = super.onOptionsItemSelected(item);
				break;
			
		}
		return rtn;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();

	}
	
	/**
	 * Copies the database file to the root of external storage, overwriting any earlier copy; it
	 * does nothing when storage is not writable or the database does not exist yet, and any error
	 * is logged and shown as a message.
	 */
	private void bcpDB(){
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                String currentDBPath = getSherlockActivity().getDatabasePath("db_gps_notes.db").getPath();
            	
                String backupDBPath = "/db_gps_notes.db";
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
        Log.d("Error", e.getMessage());
        Toast.makeText(getSherlockActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }	
	
	/**
	 * Builds one placemark per note from the detail cursor by column index: column 2 is the name,
	 * column 3 the description, and columns 5 and 4, parsed from strings, are passed to
	 * setLocation in that order. With no notes, an empty folder is still written.
	 */
	private void exportKML(){
		Kml kml = new Kml();
		Folder folder = new Folder();
		kml.setFeature(folder);
		
		NoteDBHelper nDBH = new NoteDBHelper(getSherlockActivity());
	    nDBH.open();
	    Cursor notes = nDBH.fetchDetailAllNotes();
		
		List<Feature> placemarks = new ArrayList<Feature>();
		
		if (notes != null) {
			notes.moveToFirst();
			while (!notes.isAfterLast()) {
				Placemark placemark = new Placemark(notes.getString(2));
				placemark.setDescription(notes.getString(3));
				placemark.setLocation(Double.valueOf(notes.getString(5)), Double.valueOf(notes.getString(4)));
				placemarks.add(placemark);
				notes.moveToNext();
			}
			notes.close();
		}
		nDBH.close();
		
		try {
			// The timestamp goes down to the second, so exports only overwrite each other within
			// the same second.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			folder.setFeatures(placemarks);
			kml.createKml(getExportDir()+"/Ex_"+timeStamp+".kml");
			Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.kml_exported), Toast.LENGTH_SHORT).show();
		} catch (KmlException e) {
			e.printStackTrace();
			Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.kml_exported_err), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.kml_exported_err), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * The folder is created with mkdir, one level under the external storage root, and its path is
	 * returned even if creation failed.
	 */
	public String getExportDir() {
		File storageDir = new File(Environment.getExternalStorageDirectory(), "GPS NOTES FREE");
		if (!storageDir.exists())
			storageDir.mkdir();
		return storageDir.getAbsolutePath();
	}	

}
