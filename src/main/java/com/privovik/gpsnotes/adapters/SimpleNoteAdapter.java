package com.privovik.gpsnotes.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privovik.gpsnotes.R;

// Hérite de la class "SimpleCursorAdapter" pour crée notre propre adapter pour notre listView
public class SimpleNoteAdapter extends SimpleCursorAdapter {
	
	// Constructeur de notre class
	public SimpleNoteAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		// appel le constructeur de "SimpleCursorAdapter" qui est notre class parents
		super(context, layout, c, from, to);
	}
	//liaison du contaire avec la listView
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Cursor indexes follow the projection of NoteDBHelper.fetchAllNotes: 0 id, 1 local date,
		// 2 title, 3 photo path.
		TextView tvNoteID =(TextView) view.findViewById(R.id.tvNoteId);
		TextView tvNoteDate=(TextView) view.findViewById(R.id.tvNoteDate);
		TextView tvNoteTitle=(TextView) view.findViewById(R.id.tvNoteTitle);
		ImageView ivPic=(ImageView) view.findViewById(R.id.ivPic);
		// On affiche l'ID de la note
		tvNoteID.setText(cursor.getString(0));
		// On affiche la date real + l'heure
		tvNoteDate.setText(cursor.getString(1));
		// On affiche le titre, ou un titre par défaut s'il est vide
		if (!cursor.getString(2).equalsIgnoreCase("")) {
			tvNoteTitle.setText(cursor.getString(2));
		} else {
			tvNoteTitle.setText(context.getString(R.string.notitle));
		}
		// Si une photo éxiste on affiche un icone, sinon aucun (la ligne peut être recyclée)
		ivPic.setImageDrawable(null);
		try {
			// A null photo path makes this call throw NullPointerException. The catch treats that
			// like an empty path, so no camera icon is set.
			if (!cursor.getString(3).equalsIgnoreCase("")) {
				ivPic.setImageResource(R.drawable.ic_menu_camera);
			}
		} catch (NullPointerException e) {
		}
	}
}
