/*
 * Binds a list of string maps to the home grid. getCount and getItem read the list directly, and
 * getItemId is simply the position. getView inflates listing_tile only when no recycled view is
 * offered, then fills the tile from the map at that position.
 */
package com.melveza.urdushayari;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home grid's adapter: one tile per item, showing its "title" and its "image" entry.
 */
public class CustomListingAdp extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> items;

	public CustomListingAdp(Context context, ArrayList<HashMap<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled tile is refilled, not re-inflated, and both text views are set on every call,
		// so no earlier item's text remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listing_tile, parent, false);
		}
		// The "image" entry goes into the text view; HomeActivityTest shows that it holds the
		// record's textlong.
		HashMap<String, String> item = items.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(item.get("title"));
		((TextView) convertView.findViewById(R.id.text)).setText(item.get("image"));
		return convertView;
	}
}
