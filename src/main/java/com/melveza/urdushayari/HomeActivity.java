/*
 * Shows stored records as a grid, choosing a portrait or landscape layout, and adds a footer
 * banner ad and an analytics screen view. getListingfromDB reads rows from the local records table
 * into rssItemList and binds them through CustomListingAdp. When that read finds no rows,
 * getListingFromService downloads records from the API and inserts or updates them by serverId. It
 * reads the database again only if at least one new row was inserted.
 */
package com.melveza.urdushayari;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements AbsListView.OnScrollListener {
	
	private AQuery aq;
	private DatabaseHandler dbHelper;
	private Config config;
	private String TAG = "ULS";
	AdView adView;
	Tracker mTracker;
	Parcelable state;
	private SharedPreferences pref;
	/**
	 * Incremented by onScrollStateChanged each time scrolling stops at the bottom of the grid.
	 */
	private int currentPage = 0;

	/**
	 * Items settings
	 */
	private final int pagelimit = 1500;

	private boolean showFavourite = false;
	/**
	 * A value of 0 selects all records, paged by pagelimit; a positive value selects only that
	 * category, with no limit.
	 */
	private Integer categoryId = 0;

	/**
	 * getListingfromDB appends to this list and takes its current size as the next query offset.
	 */
	private ArrayList<HashMap<String, String>> rssItemList;
	GridView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both layouts must contain the itemlisting GridView, because it is looked up and cast
		// below without a null check.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.app_home_tile);
        } else {
            setContentView(R.layout.app_home_tile_landscape);
        }
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#999999")));
		
		dbHelper = new DatabaseHandler(getApplicationContext());
		config = new Config(this);
		listView = (GridView) findViewById(R.id.itemlisting);
		
		aq = new AQuery(this);
				
		// AQuery keeps its cache in an "urdushayari" folder under external storage.
		File ext = Environment.getExternalStorageDirectory();
		File cacheDir = new File(ext, "urdushayari");

		AQUtility.setCacheDir(cacheDir);

		pref = getApplicationContext().getSharedPreferences("urdushayari", Context.MODE_PRIVATE);
		
		// getting intent data
		Intent i = getIntent();

		// Check if Category ID was passed
		if (i.hasExtra("catId")) {
			// A missing or zero catId leaves the activity in the all-records mode.
			categoryId = i.getIntExtra("catId", 0);
		}
		
		// The list must exist before getListingfromDB runs, because that method appends to it.
		rssItemList = new ArrayList<HashMap<String, String>>();
		getListingfromDB();
		
		// initAds reads the config created above, so this call must come after it.
		initAds();
		// Get tracker.
		Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Home");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(!dbHelper.isNetworkAvailable()){
			getActionBar().setTitle(getString(R.string.app_name)+" - Offline");
			Toast.makeText(getApplicationContext(), "Application running in Offline mode", Toast.LENGTH_LONG).show();
		}
		
		// Through reflection, sets ViewConfiguration's private sHasPermanentMenuKey to false so
		// the action bar shows its overflow menu. Any failure, such as the field not existing, is
		// ignored.
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if (menuKeyField != null) 
		    {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception e) { 
		    // presumably, not relevant
		}
		
	}
	
	/**
	 * Looks for the notificationService class name among all running services.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (notificationService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	
	/*
	 * 
	 * Initial banner ad settings
	 */
	private void initAds() {
		// No ad view is created unless an admobFooter unit id is stored. In that case adView stays
		// null, which the lifecycle methods below check for.
		if (config.getLocal("admobFooter") != null) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ad);

			adView = new AdView(this);
			adView.setAdUnitId(config.getLocal("admobFooter").toString());
			adView.setAdSize(AdSize.SMART_BANNER);

			AdRequest adRequest = new AdRequest.Builder().build();
			// The ad is requested unless both its size and unit id read back as null; either way
			// the view is added to the layout.
			if (adView.getAdSize() == null
					&& adView.getAdUnitId() == null) {
				Log.e(TAG,"AdSize" + adView.getAdSize()+" & getAdUnitId:" + adView.getAdUnitId());
			} else {
				Log.e(TAG, "Banner Requested");
				adView.loadAd(adRequest);
			}
			ll.addView(adView);

		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*
		 * Home Menu
		 */
		 MenuInflater inflater = getMenuInflater();
	     inflater.inflate(R.menu.homemenu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's Up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	
	/*
	 * 
	 * Getting all items from database and append in listing
	 */
	public void getListingfromDB() {
		try {
			int startIndex;
			// Example: with 1500 rows already loaded in all-records mode, startIndex is 1500, so
			// the query asks for "limit 1500,1500", the next page.
			if (rssItemList == null) {
				startIndex = 0;
			} else {
				startIndex = rssItemList.size();
			}

			Cursor cursor = null;

			String q;
			if (categoryId > 0) {
				q = "select * from records where category=" + categoryId
						+ " order by serverId ASC";

			} else {
				// SQLite reads "limit offset,count", skipping startIndex rows and returning at
				// most pagelimit rows.
				q = "select * from records order by serverId ASC limit " + startIndex + "," + pagelimit;
			}
			
			cursor = dbHelper.query(q);
			if (cursor != null) {
				// An empty result triggers a download from the server; that download calls back
				// into this method once new rows are stored.
				if (cursor.getCount() > 0) {
					
					cursor.moveToFirst();

					while (!cursor.isAfterLast()) {
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
						map.put("favourite", cursor.getString(cursor.getColumnIndex("favourite")));
						map.put("category", cursor.getString(cursor.getColumnIndex("category")));
						map.put("title", cursor.getString(cursor.getColumnIndex("title")));
						// The adapter's "image" key is filled from the record's textlong column.
						map.put("image", cursor.getString(cursor.getColumnIndex("textlong")));
						rssItemList.add(map);

						cursor.moveToNext();

					}
					// The grid's scroll state is saved before the new adapter is set and restored
					// afterwards, so rebinding the grid does not jump it back to the top.
					state = listView.onSaveInstanceState();
					// Setting items in listing
					final CustomListingAdp adapter = new CustomListingAdp(
							aq.getContext(), rssItemList);
					listView.setAdapter(adapter);
					listView.setOnScrollListener(this);
					listView.onRestoreInstanceState(state);

				} else {
					// if cursor is empty than we get data from server.
					getListingFromService();
				}
				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	        // check if we reached the bottom of the list
	        int position = view.getLastVisiblePosition();
	         final int totalItemCount = view.getCount();

	        // Example: with 20 items, a last visible position of 19 counts as the bottom.
	        if(position >= totalItemCount - 1) {	            
	            currentPage = currentPage + 1;
	        }
	    }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		 
	}
	
	public void getListingFromService() {
		dbHelper = new DatabaseHandler(getApplicationContext());
		// Passed to the API as the "min" query parameter.
		int minId = 25;
		// Uses the stored apiurl when there is one and falls back to the fixed host otherwise.
		String apiurl = config.getLocal("apiurl") != null ? config.getLocal("apiurl") : "http://api.publisher.example/";
		String url = apiurl + "1.2/feedRecords.php?a=YOUR_API_KEY&min=" + minId;
		aq = new AQuery(getApplicationContext());
		aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {

			@Override
			public void callback(String url, JSONArray json, AjaxStatus status) {
				Boolean newData = false;
				if(json != null){
					// The list is replaced with an empty one here, so the next getListingfromDB
					// call starts again at offset 0 and rebuilds the grid from the first row.
					rssItemList = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsons;
						try {
							jsons = json.getJSONObject(i);
							// Each element of the response array carries its records in an "item"
							// array.
							JSONArray items = jsons.getJSONArray("item");
							for (int a= 0; a < items.length(); a++) {
								
								JSONObject json_itemdata = items.getJSONObject(a);
								ContentValues map = new ContentValues();
								map.put("serverId", json_itemdata.getString("id"));
								map.put("title", json_itemdata.getString("title"));
								map.put("textlong", json_itemdata.getString("text"));
								map.put("category", json_itemdata.getString("category"));
								map.put("seq", json_itemdata.getString("seq"));
								try {
									// Rows are matched on serverId, quoted with sqlEscapeString. A
									// record seen for the first time is inserted, and one already
									// stored is overwritten with the new values.
									Cursor cursor = dbHelper.query("select _id from records where serverId="+ DatabaseUtils.sqlEscapeString(json_itemdata.getString("id")));
									if (cursor.getCount() == 0) {
										dbHelper.insert("records", map);
										// Only inserts set the flag, so a response that only
										// updates existing rows does not refresh the grid.
										newData = true;
									} else {
										dbHelper.update("records", map, "serverId="+ DatabaseUtils.sqlEscapeString(map.getAsString("serverId")));
									}
									cursor.close();
								} catch (Exception ex) {
									Log.e(TAG, "Exception:" + ex);
								}
								// Data Push Ended of each record
							}
							

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					
					// Example: if the new rows fall outside the selected category, the re-read
					// finds nothing and downloads again. That second download only updates rows,
					// leaves newData false and so stops the cycle.
					if (newData){
						getListingfromDB();
					}
				}

			}
		});
	}
}
