/*
 * Drives HomeActivity under Robolectric against the records table. Tests insert rows directly,
 * build the activity, and then read its itemlisting grid's adapter or count rows with SQL. Feed
 * tests start the local publisher server and poll with AppDriver.await, because the grid and the
 * table fill only after setup returns.
 */
package com.melveza.urdushayari;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
	private PublisherServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * textlong is the title plus " text", which the grid shows as each tile's "image" entry.
	 */
	private void store(int serverId, String title, int category) {
		ContentValues record = new ContentValues();
		record.put("serverId", serverId);
		record.put("title", title);
		record.put("textlong", title + " text");
		record.put("category", category);
		db.insert("records", record);
	}

	private ListAdapter open(Intent intent) {
		return ((GridView) Robolectric.buildActivity(HomeActivity.class, intent).setup().get().findViewById(R.id.itemlisting)).getAdapter();
	}

	/**
	 * Reads the first column of the first row, so it suits count(*) queries; the cursor is closed
	 * before returning.
	 */
	private int count(String sql) {
		Cursor cursor = db.query(sql);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void listsStoredRecordsOfAllOrOneCategory() {
		store(31, "Ghazal", 7);
		store(30, "Nazm", 8);
		store(32, "Doha", 7);
		// The rows are inserted as Ghazal, Nazm, Doha, yet Nazm comes first, so the grid is not in
		// insertion order. With catId 7, only Ghazal and Doha remain.
		ListAdapter all = open(new Intent());
		assertEquals(3, all.getCount());
		assertEquals("Nazm", ((HashMap<?, ?>) all.getItem(0)).get("title"));
		assertEquals("Nazm text", ((HashMap<?, ?>) all.getItem(0)).get("image"));

		ListAdapter category = open(new Intent().putExtra("catId", 7));
		assertEquals(2, category.getCount());
		assertEquals("Ghazal", ((HashMap<?, ?>) category.getItem(0)).get("title"));
	}

	@Test
	public void titleSaysOfflineWithoutNetwork() {
		store(30, "Nazm", 8);
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, isNetworkAvailable is false, and the title carries the Offline
		// suffix.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals("Urdu Shayari - Offline", home.getActionBar().getTitle());
	}

	@Test
	public void emptyDatabaseIsFilledFromTheFeed() throws Exception {
		server = AppDriver.serve(0);
		GridView grid = (GridView) Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.itemlisting);
		// The sample feed holds four records, with serverIds 25 to 28, and they fill the empty
		// table.
		AppDriver.await("the feed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		assertEquals(4, count("select count(*) from records where serverId between 25 and 28"));
	}

	@Test
	public void fetchUpdatesRecordsByServerId() throws Exception {
		// The stored serverId 25 is replaced, not duplicated. After the fetch there are still four
		// rows, exactly one with serverId 25, and one titled Chand Raat.
		store(25, "Old title", 7);
		server = AppDriver.serve(0);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getListingFromService();
		AppDriver.await("the feed", () -> count("select count(*) from records where title='Chand Raat'") == 1);
		assertEquals(4, count("select count(*) from records"));
		assertEquals(1, count("select count(*) from records where serverId=25"));
	}
}
