/*
 * Checks how the GCM service handles each message type. Each test delivers messages through
 * AppDriver, then inspects the notification posted under NOTIFICATION_ID, the intents its
 * PendingIntents would fire, and the rows left in the database. Tests that fetch images first
 * start the local publisher server, which also points apiurl and imageurl at it.
 */
package com.melveza.urdushayari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GcmIntentServiceTest {

	private Application app = RuntimeEnvironment.getApplication();
	private PublisherServer server;

	@After
	public void tearDown() {
		// ImageLoader is static and would outlive this test's application.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		// server stays null in tests that never call serve, and this check covers them.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Title and text are derived from type; for example, type "5" gives "Title 5" and "Text 5".
	 * Null values are put as given.
	 */
	private static Map<String, String> message(String type, String appUrl, String largeIcon) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("type", type);
		extras.put("title", "Title " + type);
		extras.put("text", "Text " + type);
		extras.put("app_url", appUrl);
		extras.put("large_icon", largeIcon);
		return extras;
	}

	/**
	 * Returns the intent that Robolectric saved in the PendingIntent, so a tap can be checked
	 * without firing it.
	 */
	private static Intent tap(PendingIntent pending) {
		return shadowOf(pending).getSavedIntent();
	}

	@Test
	public void recordMessageStoresTheRecordOnceAndOpensIt() throws Exception {
		server = AppDriver.serve(0);
		Map<String, String> record = message("5", "{\"id\": 40, \"title\": \"Naya\", \"text\": \"Sher\", \"category\": 321, \"seq\": 1}", "sample.png");
		AppDriver.deliver(record);
		Notification background = AppDriver.posted();
		// A bare file name as large_icon still yields a picture, 64 pixels wide, while imageurl
		// points at the server.
		assertEquals(64, ((Bitmap) background.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
		Intent open = tap(background.contentIntent);
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("321", open.getStringExtra("category"));

		// Reporting HomeActivity as the top task makes the app count as foreground. The same
		// message's tap then opens BlogDetailActivity directly, as category 321 selects.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, HomeActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Delivering the same record again reuses the stored row: both taps carry the same itemID,
		// and the count below stays 1.
		AppDriver.deliver(record);
		Intent foreground = tap(AppDriver.posted().contentIntent);
		assertEquals(BlogDetailActivity.class.getName(), foreground.getComponent().getClassName());
		assertEquals(open.getStringExtra("itemID"), foreground.getStringExtra("itemID"));
		// An app_url that is not JSON still posts a notification, and its tap falls back to
		// kalmadetail.
		AppDriver.deliver(message("5", "not json", "none"));
		assertEquals(kalmadetail.class.getName(), tap(AppDriver.posted().contentIntent).getComponent().getClassName());

		// serverId 40 comes from the JSON id, and the row's _id equals the itemID that both taps
		// carried.
		Cursor stored = new DatabaseHandler(app).query("select _id, title from records where serverId=40");
		assertEquals(1, stored.getCount());
		stored.moveToFirst();
		assertEquals(open.getStringExtra("itemID"), stored.getString(0));
		assertEquals("Naya", stored.getString(1));
		stored.close();
	}

	@Test
	public void adMessageStoresANotificationRowAndOffersInstall() throws Exception {
		server = AppDriver.serve(0);
		AppDriver.deliver(message("2", "com.example.app", "sample.png"));
		Notification.Action install = AppDriver.posted().actions[0];
		assertEquals("Install", install.title);
		assertEquals("market://details?id=com.example.app", tap(install.actionIntent).getDataString());
		// Each delivery adds a notifications row, giving 2. The first row keeps the bare icon name
		// and has showed 0.
		AppDriver.deliver(message("2", "com.example.app", server.url() + "img/sample.png"));
		AppDriver.posted();
		Cursor row = new DatabaseHandler(app).query("select title, type, app_url, large_icon, showed from notifications");
		assertEquals(2, row.getCount());
		row.moveToFirst();
		assertEquals("Title 2|2|com.example.app|sample.png|0", row.getString(0) + "|" + row.getInt(1) + "|" + row.getString(2) + "|" + row.getString(3) + "|" + row.getInt(4));
		row.close();
	}

	@Test
	public void rateMessageOffersTheAppsMarketPage() throws Exception {
		// A type 3 message needs no server and no icon. Its action targets this app's own market
		// page.
		AppDriver.deliver(message("3", "", null));
		Notification.Action rate = AppDriver.posted().actions[0];
		assertEquals("Rate Us", rate.title);
		assertEquals("market://details?id=com.melveza.urdushayari", tap(rate.actionIntent).getDataString());
	}

	@Test
	public void sendErrorPostsNothing() throws Exception {
		// This message_type makes getMessageType return MESSAGE_TYPE_SEND_ERROR, so nothing is
		// posted even though the other extras are valid.
		Map<String, String> error = message("1", "", "none");
		error.put("message_type", "send_error");
		AppDriver.deliver(error);
		assertNull(shadowOf(AppDriver.notifications()).getNotification(GcmIntentService.NOTIFICATION_ID));
	}

	@Test
	public void splashOpensTheRecordsDetailScreen() {
		ContentValues record = new ContentValues();
		record.put("title", "Ghazal");
		record.put("textlong", "Sher");
		// insert returns the new _id, which becomes itemID. Category 7 is neither 321 nor 1122, so
		// SplashActivity picks kalmadetail.
		String id = String.valueOf(new DatabaseHandler(app).insert("records", record));
		Intent start = new Intent(app, SplashActivity.class).putExtra("itemID", id).putExtra("category", "7");
		Robolectric.buildActivity(SplashActivity.class, start).setup();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(kalmadetail.class.getName(), detail.getComponent().getClassName());
		kalmadetail screen = Robolectric.buildActivity(kalmadetail.class, detail).setup().get();
		assertEquals("Ghazal", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("Sher", ((TextView) screen.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void getBitmapFromURLDecodesAPngOrReturnsNull() throws Exception {
		server = AppDriver.serve(0);
		GcmIntentService service = new GcmIntentService();
		// The served PNG decodes to a bitmap 32 pixels high, while the 404 for a missing file
		// gives null.
		assertEquals(32, service.getBitmapFromURL(server.url() + "img/sample.png").getHeight());
		assertNull(service.getBitmapFromURL(server.url() + "img/missing.png"));
	}
}
