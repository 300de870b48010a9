/*
 * Manages the SQLite file that holds the notes. The first getWritableDatabase call, made by
 * createDataBase, runs onCreate, which builds t_notes from NoteDBHelper's column constants: an
 * autoincrement integer id and text for every other column. openDataBase then opens a second
 * read-write handle to the same file by its path. close shuts that handle before the helper's own.
 */
package com.privovik.gpsnotes.dbutils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the notes database db_gps_notes.db, creating its t_notes table the first time.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "db_gps_notes.db";
	private static final int DB_VERSION = 1;
	private final Context myContext;
	/**
	 * Set only by openDataBase and null until then, which is why close checks it before closing.
	 */
	private SQLiteDatabase myDataBase;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		myContext = context;
	}

	/**
	 * Creates the database when it doesn't exist yet.
	 */
	public void createDataBase() {
		// The returned handle is dropped. The call is made for its effect: it creates the file and
		// runs onCreate on first use.
		getWritableDatabase();
	}

	/**
	 * Opens the database for reading and writing.
	 */
	public void openDataBase() throws SQLException {
		myDataBase = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {
		if (myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// NoteDBHelper stores every value but the id as text.
		db.execSQL("CREATE TABLE " + NoteDBHelper.T_NOTES + " ("
				+ NoteDBHelper.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NoteDBHelper.COL_LDATETIME + " TEXT, " + NoteDBHelper.COL_UDATETIME + " TEXT, "
				+ NoteDBHelper.COL_LAT + " TEXT, " + NoteDBHelper.COL_LON + " TEXT, "
				+ NoteDBHelper.COL_BEARING + " TEXT, " + NoteDBHelper.COL_SPEED + " TEXT, "
				+ NoteDBHelper.COL_ACCURACY + " TEXT, " + NoteDBHelper.COL_PROV + " TEXT, "
				+ NoteDBHelper.COL_TITLE + " TEXT, " + NoteDBHelper.COL_NOTE + " TEXT, "
				+ NoteDBHelper.COL_PHOTO + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
