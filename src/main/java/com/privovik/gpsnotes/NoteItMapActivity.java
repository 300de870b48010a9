/*
 * Lets the user write a title and note for a location received in the intent extra "P", optionally
 * attach a camera photo, and save the result as a Note through NoteDBHelper. The Shot menu item
 * starts the camera app; when it returns, onActivityResult finds the newest image in the
 * MediaStore, copies it into the album directory, asks the media scanner to index the copy and
 * starts PreviewPic to decode, rotate and scale it into imvPreview. mCurrentPhotoPath carries the
 * copied file's path from that result to the save step, which attaches it to the note and then
 * clears it. targetW and targetH hold the preview size, measured in onPause or by a pre-draw
 * listener, and the background task reads them when scaling.
 */
package com.privovik.gpsnotes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.privovik.gpsnotes.dbutils.NoteDBHelper;
import com.privovik.gpsnotes.defs.Note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class NoteItMapActivity extends SherlockFragmentActivity {

	/**
	 * Menu item ids for saving the note and for taking a photo; CAMERA_REQUEST is the request code
	 * that onActivityResult matches.
	 */
	private static final int CHECKIN = 1;
	public static final String JPEG_FILE_PREFIX = "TC";
	public static final String JPEG_FILE_SUFFIX = ".jpg";
	public static final int CAMERA_REQUEST = 800;
	private static final int SHOT = 2;
	EditText edtTitle;
	EditText edtNote;
	private ImageView imvPreview;
	/**
	 * Location data from the launching screen, read by index when saving: 0 and 1 are joined into
	 * LDateTime, 2 and 3 into UDateTime, then 4 latitude, 5 longitude, 6 accuracy, 7 speed, 8
	 * bearing and 9 provider; it must hold at least ten entries, and entries 4 to 8 must parse as
	 * doubles.
	 */
	String[] sParams;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	int editTextRowCount = 0;
	
	/**
	 * Empty means no photo is attached; it is set after a successful camera result and reset to
	 * empty after a failed copy or once a saved note has taken it.
	 */
	private String mCurrentPhotoPath = "";
	/**
	 * Preview size in pixels, used as the scaling target in PreviewPic; both stay 0 until onPause
	 * or the pre-draw listener measures the view.
	 */
	int targetW, targetH;
	
	/**
	 * Content URIs built from the ids found by saveLargePicAndGetPath; an id stays 0 when no
	 * thumbnail row was found.
	 */
	Uri uriLargeImage;
	Uri uriThumbnailImage;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_it_map_activity);
		edtTitle = (EditText) findViewById(R.id.edtTitle);
		edtNote = (EditText) findViewById(R.id.edtNote);
		imvPreview = (ImageView)findViewById(R.id.ivPic);
		Log.v("OnCreate", mCurrentPhotoPath);
    	Bundle extras = getIntent().getExtras();
    	// The launching intent must carry extras, and the array comes from key "P"; without any
    	// extras this line throws.
    	sParams = extras.getStringArray("P");
    	mGaInstance = GoogleAnalytics.getInstance(this);
    	mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		getSupportActionBar().setSubtitle(getResources().getString(R.string.nav_note));
		
		// Limits the note to a few lines: when Enter adds one line too many, it is removed and the keyboard hidden
		edtNote.setOnKeyListener(new View.OnKeyListener()
	    {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event)
	        {
	            if (keyCode == KeyEvent.KEYCODE_ENTER)
	            {
	                if (event.getAction() == KeyEvent.ACTION_UP)
	                {
	                	String strTest = ((EditText)v).getText().toString();
	                	// split drops trailing empty strings, so the newline just typed counts
	                	// only once text follows it: with "a\nb\n" the count is 2 and nothing
	                	// changes, but Enter after "a\nb\nc" gives "a\nb\nc\n", a count of 3, and
	                	// the last newline is cut off.
	                	editTextRowCount = strTest.split("\\n").length;
	                	if (editTextRowCount>2){
	                		int lastbreakindex = strTest.lastIndexOf("\n");
	                		String nEdittext = strTest.substring(0, lastbreakindex);
	                		((EditText)v).setText("");
	                		((EditText)v).append(nEdittext);
	                		hideKeyboard();
	                	}
	                }
	            }
	            // Returning false lets the EditText still handle the key itself, so the newline is
	            // typed before the ACTION_UP check sees it.
	            return false;
	        }
	    });
		
	}

  	
    @Override
    public void onStart(){
        super.onStart();
    	mGaTracker.sendView("/NoteIt");
    	// Sends the queued view hit now rather than waiting for the next periodic dispatch.
    	GAServiceManager.getInstance().dispatch();
    }
    
    
	@Override 
	public void onPause() {
		Log.v("PhotoPath - onPause", mCurrentPhotoPath);  
	    super.onPause();
	    // Stores the preview size while leaving the screen, such as when the camera app opens, so
	    // it is known when the photo comes back.
	    targetW = imvPreview.getWidth();
		targetH = imvPreview.getHeight();
	}  
	
	@Override 
	public void onResume() {
	    super.onResume();
	
	    Log.v("PhotoPath - onResume", mCurrentPhotoPath);
		
	}
	
	
	// Handling the result request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a camera result with RESULT_OK is handled; a cancelled shot just logs and leaves
        // any earlier photo path in place.
        if (requestCode == CAMERA_REQUEST){
            if (resultCode == RESULT_OK) {
            	// The camera intent carries no output location, so the photo is found through the
            	// MediaStore; any failure in the lookup, copy or scan request shows a message and
            	// clears the path, so no photo is attached.
            	try {
            		//Save the picture to the External Storage Media
            		mCurrentPhotoPath = saveLargePicAndGetPath();
            		// The preview is decoded from the copied file, so it starts only after the
            		// copy has returned its path.
            		galleryAddPic(mCurrentPhotoPath);
            		new PreviewPic(mCurrentPhotoPath).execute();
            	}
            	catch(Exception e){
            		Toast.makeText(this, getString(R.string.cam_not_supported), Toast.LENGTH_LONG).show();
            		mCurrentPhotoPath = "";
            	}
            	
            
            }
            else{
                Log.v("MA", "Result not Ok");
            }
        }
    }
    
    private void hideKeyboard() {   
        InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
        // The note field's window token is used, so this works whichever field has focus.
        inputMethodManager.hideSoftInputFromWindow(edtNote.getWindowToken(), 0);
    }   
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Shot item is added only on devices that report a camera; the Note it item always
		// appears.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			menu.add(0,SHOT,1,"Shot").setIcon(android.R.drawable.ic_menu_camera).setTitle(getString(R.string.shot)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0,CHECKIN,1,"Note it").setIcon(R.drawable.ic_checkmark_holo_light).setTitle(getString(R.string.noteit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; other ids fall through to the superclass.
		boolean rtn = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case SHOT:
				// If no installed app answers ACTION_IMAGE_CAPTURE, the tap does nothing.
				if(isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
					dispatchTakePictureIntent(CAMERA_REQUEST);
				break;
			case CHECKIN:
				Note note = new Note();
				// The date and time parts come from separate entries and are joined with a space.
				note.setLDateTime(sParams[0]+" "+sParams[1]);
				note.setUDateTime(sParams[2]+" "+sParams[3]);
				note.setLatitude(Double.valueOf(sParams[4]));
				note.setLongitude(Double.valueOf(sParams[5]));
				note.setBearing(Double.valueOf(sParams[8]));
				note.setAccuracy(Double.valueOf(sParams[6]));
				note.setSpeed(Double.valueOf(sParams[7]));
				note.setProvider(sParams[9]);
				note.setTitle(String.valueOf(edtTitle.getText()));
				note.setNote(String.valueOf(edtNote.getText()));
				// A photo is attached only when one was taken, and the path is cleared right away
				// so the next note does not reuse it.
				if (!(mCurrentPhotoPath.equalsIgnoreCase(""))){
				note.setPhotoPath(mCurrentPhotoPath);
				mCurrentPhotoPath = "";
				}
				// On success the screen shows a message and closes; any exception is swallowed,
				// leaving the screen open with no message.
				try {
					NoteDBHelper ndbh = new NoteDBHelper(this);
					ndbh.open();
					ndbh.addNote(note);
					ndbh.close();
					Toast.makeText(this, getString(R.string.noted), Toast.LENGTH_LONG).show();
					finish();
				}
				catch(Exception e) {
					
				}
				break;
			default:
				rtn = super.onOptionsItemSelected(item);
				break;
		}
		return rtn;
	}
	
private void dispatchTakePictureIntent(int actionCode) {
		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The result comes back to onActivityResult with actionCode as its request code.
		startActivityForResult(takePictureIntent, actionCode);
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity matches the action with the default category.
		return list.size() > 0;
	}
	
	// This generates the Storage Location
	public String getAlbumDir() {
		// First tries a folder under the public Pictures directory using mkdir, which creates one
		// level only.
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GPS NOTES FREE");
		if (!storageDir.exists())
			storageDir.mkdir();

		// If that folder still does not exist, falls back to "GPS NOTES FREE/PICS" under the
		// external storage root, creating every missing level.
		if (!storageDir.exists()){
			storageDir = new File(Environment.getExternalStorageDirectory(), "GPS NOTES FREE/PICS");
			if (!storageDir.exists()){
				storageDir.mkdirs();
			}
			
		}
		// The path is returned even if no folder could be created, so the copy then fails when
		// opening its output.
		return storageDir.getAbsolutePath();
	}	
	
	private void galleryAddPic(String path) {
	    // Tells the media scanner about the copied file so the gallery lists it.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(path);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}
	
	// Getting the picture from the Camera on the device
	private String saveLargePicAndGetPath(){
		// Find the last thumbnail
		long imageId = 0l;
		long thumbnailImageId = 0l;
		String ThumbpicturePath="";
		String LargepicturePath="";
		String[] projection = new String[]{
				MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.KIND,
				MediaStore.Images.Thumbnails.DATA
		};
		final String orderBy = MediaStore.Images.Thumbnails._ID;
				//Stores all the thumbnails from the gallery in Cursor
				Cursor cursor = getContentResolver().query(
				                   MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, 
								   MediaStore.Images.Thumbnails.KIND+"="+
				                   MediaStore.Images.Thumbnails.MINI_KIND, null, 
								   orderBy+" DESC");
				try {
				    //Getting the latest thumbnail and the id of its image, once one has been made
					if (cursor.moveToFirst()) {
				        imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
				        thumbnailImageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
				        ThumbpicturePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
					}
				    }
				    finally {
				        cursor.close();
				    }
				
				// Find the last picture
				String[] projectionPhotos = new String[] {
				        MediaStore.Images.Media._ID,
				        MediaStore.Images.Media.DATA
				};
				final String orderByPhotos = MediaStore.Images.Media._ID;
				//Stores all the images from the gallery in Cursor
				cursor = getContentResolver().query(
				                   MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos, null, null, orderByPhotos+" DESC");	
				try {
                //Getting the Large picture path
				cursor.moveToFirst();
			         //Store the latest image path to String image
				    LargepicturePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
				finally {
				cursor.close();
				}
				
				uriLargeImage = Uri.withAppendedPath(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
				uriThumbnailImage = Uri.withAppendedPath(
						MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, String.valueOf(thumbnailImageId));
				Log.v("Large path", LargepicturePath);
				Log.v("Thumb path", ThumbpicturePath);
				Log.v("LargeImageName", getFileName(LargepicturePath));
				Log.v("StorageLoc", getAlbumDir());
				String sourceLocation=LargepicturePath;
				// The copy keeps the source file name: for a source ".../Camera/IMG_1.jpg" the
				// target is the album directory plus "/IMG_1.jpg".
				String targetLocation=getAlbumDir()+"/"+getFileName(LargepicturePath);
				// When source and target are the same file, as when the camera app already saved
				// into the album folder, the copy is skipped but the path is still returned.
				if (!sourceLocation.equalsIgnoreCase(targetLocation)){
					copyfile(sourceLocation,targetLocation);
				}
				return targetLocation;
	}
	
	/**
	 * Copies in 1024-byte chunks, overwriting any existing target; errors are rethrown unchecked
	 * so onActivityResult's catch clears the photo path.
	 */
	private void copyfile(String srFile, String dtFile){
		  try{
		  File f1 = new File(srFile);
		  File f2 = new File(dtFile);
		  InputStream in = new FileInputStream(f1);

		  //For Overwrite the file.
		  OutputStream out = new FileOutputStream(f2);

		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = in.read(buf)) > 0){
		  out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
		  System.out.println("File copied.");
		  }
		  catch(FileNotFoundException ex){
		  System.out.println(ex.getMessage() + " in the specified directory.");
		  throw new RuntimeException(ex);
		  }
		  catch(IOException e){
		  System.out.println(e.getMessage());  
		  throw new RuntimeException(e);
		  }
		 }
	

	/**
	 * Returns the text after the last '/', so "a/b.jpg" gives "b.jpg"; it returns null when there
	 * is no '/' or the only one is at index 0.
	 */
	public String getFileName(String filePath){
		String filename=null;
		int pos=filePath.lastIndexOf('/');
		if (pos > 0) {
			filename=filePath.substring(pos+1);
		}
		return filename;
	}

	/**
	 * Runs the decode and resize off the UI thread for the path given to the constructor, then
	 * shows the result or an error message.
	 */
	private class PreviewPic extends AsyncTask<String, Integer, Bitmap> {
		private String mPath;  

		public PreviewPic(String path) {
			this.mPath = path;
		}

		@Override
		protected void onPreExecute() {
			/*
			 * Method getWidth and getHeight from the ImageView are returning 0
			 * before the interface is drawn, so we need to make sure we have a
			 * notification before it gets drawn (same problem occur with
			 * activity.getWindowManager()...)
			 */
			ViewTreeObserver vto = imvPreview.getViewTreeObserver();
			// The listener runs once, just before the next draw, replacing targetW and targetH
			// with the measured size and removing itself; returning true lets the draw go ahead.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					targetH = imvPreview.getMeasuredHeight();
					targetW = imvPreview.getMeasuredWidth();
					imvPreview.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});

		}

		@Override
		protected Bitmap doInBackground(String... path) {
			Bitmap bmp = loadFromFile(mPath);
			// A missing or undecodable file ends the task with null, and onPostExecute then shows
			// the error message.
			if (bmp == null) {
				return null;
			}
			// Maps the EXIF orientation to degrees; any other value, including mirrored ones, and
			// a failed EXIF read both leave 0, so the bitmap is not turned.
			int rotate = 0;
			try {
	           ExifInterface exif = new ExifInterface(mPath);
	            int orientation = exif.getAttributeInt(
	                    ExifInterface.TAG_ORIENTATION,
	                    ExifInterface.ORIENTATION_NORMAL);

	            switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                rotate += 270;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                rotate += 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                rotate += 90;
	                break;
	            default:
	                break;
	            }
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        }

	        Matrix matrix = new Matrix();
	        matrix.postRotate(rotate);
	        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
	                                  matrix, true);

			int photoW = bmp.getWidth();
			int photoH = bmp.getHeight();

			Matrix mm = new Matrix();
			try {
				// Each axis is scaled on its own so the result fills the preview exactly, even if
				// the aspect ratio changes: a 3000x4000 photo for a 300x400 view scales by 0.1
				// both ways. A zero target size makes createBitmap throw, which is caught and
				// gives null.
				mm.postScale((float) targetW/photoW, (float) targetH/photoH);
				bmp = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), mm, true);
			}
			catch (IllegalArgumentException iae){
				iae.printStackTrace();
				bmp = null;
				
			}
			
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread, so the view and the toast can be used here.
			if (result != null) {
				imvPreview.setImageBitmap(result);
			}
			else {
				Toast.makeText(getBaseContext(), getString(R.string.photo_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Decodes the whole file at full size; it returns null when the file does not exist or
	 * decoding fails, and any exception is swallowed.
	 */
	public static Bitmap loadFromFile(String filename) {
        Bitmap bitmap = null;
        try {
           File f = new File(filename);
           if (f.exists()) {
        	   bitmap = BitmapFactory.decodeFile(filename);
           }
        } catch (Exception e) {

        } 
        return bitmap;
    }

}
