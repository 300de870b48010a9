package com.privovik.gpsnotes.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privovik.gpsnotes.defs.Note;

import java.io.File;

/**
 * Wraps the t_notes table. Every method uses the db field, so open() must come before any query or
 * write and close() after.
 */
public class NoteDBHelper {
	public static final String COL_ID="_id";
	public static final String COL_LDATETIME="ldatetime";
	public static final String COL_UDATETIME="udatetime";
	public static final String COL_LAT="latitude";
	public static final String COL_LON="longitude";
	public static final String COL_BEARING="bearing";
	public static final String COL_SPEED="speed";
	public static final String COL_ACCURACY="accuracy";
	public static final String COL_PROV="provider";
	public static final String COL_TITLE="title";
	public static final String COL_NOTE="note";
	public static final String COL_PHOTO="photo";
	public static final String T_NOTES="t_notes";
	private SQLiteDatabase db;
	private DataBaseHelper maBaseSQLite;

	/**
	 * Class qui permet de gérer la base de données.
	 * @param context
	 */
	public NoteDBHelper(Context context){
		maBaseSQLite = new DataBaseHelper(context);
	}

	/**
	 * méthode pour rendre la base de données accessible en écriture
	 */
	public void open(){
		db = maBaseSQLite.getWritableDatabase();
	}
	
	/**
	 * Mthode qui stop les vas et viens vers la base de données
	 */
	public void close(){
		db.close();
	}

	/**
	 * Retourne la derniere base de données en cours:
	 * @return db
	 */
	public SQLiteDatabase getBDD(){
		return db;
	}

	/**
	 * Méthode qui Ajoute une note dans la bdd
	 * @param n
	 */
	public void addNote(Note n){
		// Latitude, longitude, bearing, speed and accuracy are put as strings, which is why
		// readers parse them with Double.valueOf. The id is not set here.
		ContentValues values = new ContentValues();
		values.put(COL_LDATETIME, n.getLDateTime());
		values.put(COL_UDATETIME, n.getUDateTime());
		values.put(COL_LAT, String.valueOf(n.getLatitude()));
		values.put(COL_LON, String.valueOf(n.getLongitude()));
		values.put(COL_BEARING, String.valueOf(n.getBearing()));
		values.put(COL_SPEED, String.valueOf(n.getSpeed()));
		values.put(COL_ACCURACY, String.valueOf(n.getAccuracy()));
		values.put(COL_PROV, n.getProvider());
		values.put(COL_TITLE,n.getTitle());
		values.put(COL_NOTE, n.getNote());
		values.put(COL_PHOTO,n.getPhotoPath());

		db.insert(T_NOTES, null, values);        
	}

	/**
	 * Retourne toute les notes de la bases de données
	 * @return toutes les notes de la base de données (ID & Date & Title & Photo)
	 */
	public Cursor fetchAllNotes() {
		// SimpleNoteAdapter.bindView reads these columns by index, so their order matters.
		String[] params={COL_ID,COL_LDATETIME,COL_TITLE,COL_PHOTO};
		Cursor mCursor=db.query(T_NOTES, params, null, null, null, null, COL_ID);
		if (mCursor!=null) {
			// Leaves the cursor on its first row, with rows in ascending id order.
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchDetailAllNotes() {
		// NotesMapActivity.queryNotes reads these columns by index, so their order matters.
		String[] params={COL_ID,COL_LDATETIME,COL_TITLE,COL_NOTE,
				COL_LAT,COL_LON,COL_BEARING,COL_SPEED,COL_ACCURACY,
				COL_PROV,COL_PHOTO};
		Cursor mCursor=db.query(T_NOTES, params, null, null, null, null, COL_ID);
		if (mCursor!=null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Note fetchNote(int noteID) {
		Note note=null;
		String[] params={COL_ID,COL_LDATETIME,COL_UDATETIME,COL_TITLE,
				COL_NOTE,COL_LAT,COL_LON,COL_BEARING,COL_SPEED,COL_ACCURACY,
				COL_PROV,COL_PHOTO};
		// The id goes in as a bound argument rather than as concatenated text.
		Cursor mCursor=db.query(T_NOTES, params, COL_ID+"=?", new String[]{String.valueOf(noteID)}, 
								null, null, COL_ID);
		
		// With no row for the id, such as a deleted note, it returns null.
		if (mCursor!=null && mCursor.moveToFirst()) {
			note=new Note();
			note.setId(Integer.valueOf(mCursor.getString(0)));
			note.setLDateTime(mCursor.getString(1));
			note.setUDateTime(mCursor.getString(2));
			note.setTitle(mCursor.getString(3));
			note.setNote(mCursor.getString(4));
			note.setLatitude(mCursor.getDouble(5));
			note.setLongitude(mCursor.getDouble(6));
			note.setBearing(mCursor.getDouble(7));
			note.setSpeed(mCursor.getDouble(8));
			note.setAccuracy(mCursor.getDouble(9));
			note.setProvider(mCursor.getString(10));
			note.setPhotoPath(mCursor.getString(11));
		}
		if (mCursor!=null) {
			mCursor.close();
		}
		return note;
	}
	
	/**
	 * Returns true only when exactly one row was removed and, if a photo file exists, that file
	 * was deleted too. Any exception from the row delete leaves del at 0, so the result is false.
	 */
	public Boolean deleteNote(long noteID, String photoPath, Context context) {
		Boolean done=false;
		int del = 0 ;
		try {
			del=db.delete(T_NOTES, COL_ID+"=?", new String[]{String.valueOf(noteID)}); 
		
		} catch (Exception e) {
			
		}
		
		if (del==1) {
			done=true;
			try {
				// A null photoPath makes the File constructor throw. The catch keeps done true,
				// since the row is already gone.
				File file = new File(photoPath);
				if (file.exists()){
					done=file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return done;
	}
}
