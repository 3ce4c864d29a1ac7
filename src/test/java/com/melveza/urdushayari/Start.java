/*
 * Runs as a single Robolectric test. It launches through SplashActivity and builds HomeActivity
 * from the intent that was started. It then waits for the grid, prints the tiles and draws the
 * window into a bitmap. The optional push compares snapshots of both tables taken before and after
 * delivery.
 */
package com.melveza.urdushayari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import publisher.PublisherServer;

/**
 * The README's start, under Robolectric: with the publisher's stand-in serving the sample records
 * (-Dport=N, else a free port), it launches the app as the launcher does, prints what the home
 * screen shows and saves it as target/home.png. With -Dpush=FILE, a file of key=value extras, it
 * then delivers that message as GCM would and prints the notification and the rows it stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Integer.getInteger reads the port system property, and 0 lets the server choose a free
		// port. serve also writes apiurl and imageurl, so the app fetches from this server.
		PublisherServer server = AppDriver.serve(Integer.getInteger("port", 0));
		System.out.println("Publisher stand-in: " + server.url());
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent has no itemID, so SplashActivity starts HomeActivity. Robolectric does
		// not run started activities, so that intent is taken from the shadow application and
		// built here.
		Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		GridView grid = home.findViewById(R.id.itemlisting);
		// Waits until at least one tile exists, for ten seconds at most.
		AppDriver.await("the feed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		System.out.println("Action bar: " + home.getActionBar().getTitle());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Map<?, ?> item = (Map<?, ?>) grid.getAdapter().getItem(i);
			System.out.println("Tile: " + item.get("title") + " | " + item.get("image"));
		}
		View window = home.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/home.png");
		if (System.getProperty("push") != null) {
			push(new File(System.getProperty("push")));
		}
		server.stop();
	}

	private static void push(File file) throws Exception {
		Properties properties = new Properties();
		// An explicit UTF-8 reader keeps non-Latin values intact; Properties.load on a byte stream
		// would read ISO-8859-1.
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		Map<String, String> extras = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			extras.put(key, properties.getProperty(key));
		}
		// The snapshot is taken before delivery, so that only rows the message added or changed
		// are printed afterwards.
		Set<String> rows = rows();
		AppDriver.deliver(extras);
		Notification posted = shadowOf(AppDriver.notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
		if (posted == null) {
			System.out.println("No notification posted");
		} else {
			System.out.println("Notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
					+ posted.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + posted.extras.getString(Notification.EXTRA_TEMPLATE));
			Bitmap picture = posted.extras.getParcelable(Notification.EXTRA_PICTURE);
			if (picture != null) {
				System.out.println("Picture: " + picture.getWidth() + "x" + picture.getHeight());
			}
			// actions is null when a notification has none, and an empty array keeps the loop
			// valid.
			for (Notification.Action action : posted.actions == null ? new Notification.Action[0] : posted.actions) {
				System.out.println("Action: " + action.title + " -> " + shadowOf(action.actionIntent).getSavedIntent().toUri(0));
			}
			System.out.println("Tap: " + shadowOf(posted.contentIntent).getSavedIntent().toUri(0));
		}
		Set<String> stored = rows();
		// removeAll leaves only strings absent before delivery, which means new rows and rows
		// whose values changed.
		stored.removeAll(rows);
		for (String row : stored) {
			System.out.println("Stored: " + row);
		}
	}

	/**
	 * Flattens every row of both tables to a "table: values" string; LinkedHashSet keeps the table
	 * and cursor order.
	 */
	private static Set<String> rows() {
		Set<String> rows = new LinkedHashSet<String>();
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		for (String table : new String[] { "records", "notifications" }) {
			Cursor cursor = db.query("select * from " + table);
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, row);
				rows.add(table + ": " + row);
			}
			cursor.close();
		}
		return rows;
	}
}
