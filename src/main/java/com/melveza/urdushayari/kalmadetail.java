/*
 * Loads the record in onCreate with one query and puts its title and textlong into the detail
 * layout's two text views.
 */
package com.melveza.urdushayari;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one record: the extra itemID is its _id in records.
 */
public class kalmadetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		// A missing itemID becomes the string "null", which matches no _id, so the views keep the
		// layout's own text.
		Cursor cursor = new DatabaseHandler(getApplicationContext()).query(
				"select title, textlong from records where _id=?", String.valueOf(getIntent().getStringExtra("itemID")));
		if (cursor.moveToFirst()) {
			((TextView) findViewById(R.id.title)).setText(cursor.getString(0));
			((TextView) findViewById(R.id.text)).setText(cursor.getString(1));
		}
		cursor.close();
	}
}
