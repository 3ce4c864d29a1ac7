package com.melveza.urdushayari;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock
 * for this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Fixed ID, so each new message replaces the notification already shown instead of adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private JSONObject jsonObj = null;
	private DatabaseHandler dbHelper;
	NotificationCompat.Builder builder;
	private Config config;
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Message type : Send error

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// Message type : Deleted messages on server

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Message type : Normal
				try {
					downloadImage(extras);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Create url and download image from server
	 * 
	 * @throws JSONException
	 */
	private void downloadImage(final Bundle extras) throws JSONException {
		
		/**
		 * Download big image or raw image from server whatever user have define in type
		 */
		String LargeIcon = extras.getString("large_icon");
		
		// These fields must be set before sendNotification runs: the type 5 branch there uses
		// dbHelper without creating it.
		config = new Config(getApplicationContext());
		dbHelper = new DatabaseHandler(getApplicationContext());

		Log.e(TAG, "Large Icon" + LargeIcon);
		
		// A large_icon that is missing, already a full http URL, or not a .jpg/.png name, posts a
		// notification with no picture here and loads nothing. A bare file name such as "a.png"
		// becomes the stored "imageurl" + "img/a.png", or the fixed host's img/ path if none is
		// stored.
		if (LargeIcon == null || LargeIcon.contains("http://") || (!LargeIcon.contains(".jpg") && !LargeIcon.contains(".png"))) {
			sendNotification(extras, null);
			return;
		} else {
			if (config.getLocal("imageurl") != null) {
				LargeIcon = config.getLocal("imageurl") + "img/" + extras.getString("large_icon");
			}else{
				LargeIcon = "http://www.publisher.example/img/" + extras.getString("large_icon");
			}
		}

		// This local config shadows the Config field used above for the image URL.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).build();
		ImageLoader imageloader = ImageLoader.getInstance();
		imageloader.init(config);

		// The image is loaded on this thread, so the notification is posted before
		// onHandleIntent releases the wake lock. A failed load posts nothing on this path.
		Bitmap loadedImage = imageloader.loadImageSync(LargeIcon);
		if (loadedImage != null) {
			sendNotification(extras, loadedImage);
			Log.e(TAG, "Notification Downloaded.");
		}
	}
	
	/**
	 * Build actions and other for annotation
	 */
	private void sendNotification(final Bundle extras, final Bitmap bitmap)
			throws JSONException {
		
		Log.e(TAG, "Xtrs:" + extras.toString());
		
		/**
		 * Get diferent view type and image.
		 */
		String appurl = extras.getString("app_url");
		// "type" must be a numeric string. A missing or non-numeric value throws an unchecked
		// exception that the JSONException handlers do not catch.
		int notificationType = Integer.valueOf(extras.getString("type").toString());
		
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, SplashActivity.class).putExtra("update", "true"), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setContentTitle(extras.getString("title"))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText(extras.getString("text"));

		// Falls back from notification to ringtone to alarm default. If all are null,
		// setSound(null) leaves the notification silent.
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (alarmSound == null) {
			alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (alarmSound == null) {
				alarmSound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);
			}
		}
		/**
		 * Notification view types
		 */
		
		Log.e("notify", "-----------------" + notificationType);
		
		// Types 1, 2, 3 and 5 have their own layouts. Any other number, 4 included, gets the
		// default text layout.
		switch (notificationType) {

		case 1:
			// Default Notification with Text
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("text")));
			mBuilder.setContentIntent(contentIntent);
			break;
		case 2:

			// New Entry in DB for ads

			Log.e(TAG, "----------i am in");
			// The ad row is stored with showed = 0. A failed insert is only logged, and the
			// notification is still posted.
			ContentValues insertmap = new ContentValues();
			insertmap.put("title", extras.getString("title"));
			insertmap.put("type", Integer.valueOf(extras.getString("type")));
			insertmap.put("text", extras.getString("text"));
			insertmap.put("app_url", extras.getString("app_url"));
			insertmap.put("large_icon", extras.getString("large_icon"));
			insertmap.put("showed", 0);
			try {
				Log.e(TAG, "Log new app record");
				DatabaseHandler dbHelper = new DatabaseHandler(this);
				dbHelper.insert("notifications", insertmap);
			} catch (Exception ex) {
				Log.e(TAG, "Exception:" + ex);
			}

			// Making BigPicture Style
			mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(bitmap)
					.setBigContentTitle(extras.getString("title"))
					.setSummaryText(extras.getString("text")));

			// For type 2, app_url is a package name. For type 5 it is a JSON object string.
			Uri newAppuri = Uri.parse("market://details?id=" + appurl);
			Intent AppLinkToMarket = new Intent(Intent.ACTION_VIEW,
					newAppuri);
			PendingIntent newAppIntent = PendingIntent.getActivity(this, 0,
					AppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.addAction(android.R.drawable.stat_sys_download, "Install",
					newAppIntent);
			mBuilder.setContentIntent(newAppIntent);
			break;
		case 3:

			// Rate your appliation
			Uri uri = Uri.parse("market://details?id="
					+ getApplication().getPackageName());
			Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW,
					uri);
			PendingIntent ratingIntent = PendingIntent.getActivity(this, 0,
					myAppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.addAction(android.R.drawable.btn_star_big_on, "Rate Us",
					ratingIntent);

			mBuilder.setContentIntent(contentIntent);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(
					extras.getString("text")));
			break;
		case 5:

			// Item Record Posted
			String itemID = null;
			String CategoryID = "";
			Log.e(TAG, "Record 5 : " + appurl);
			try {
				// app_url must hold id, title, text, category and seq. If any is missing, itemID
				// stays null and CategoryID stays "".
				jsonObj = new JSONObject(appurl);
				/** Cache the Content in the the database **/
				ContentValues map = new ContentValues();
				map.put("serverId", jsonObj.getString("id"));
				map.put("title", jsonObj.getString("title"));
				map.put("textlong", jsonObj.getString("text"));
				map.put("category", jsonObj.getString("category"));
				map.put("seq", jsonObj.getString("seq"));
				CategoryID = jsonObj.getString("category");
				Log.e(TAG, "Noti Data:" + map.toString());

				try {
					// Upsert keyed on serverId. itemID is the existing _id on update, or the value
					// returned by insert.
					Cursor cursor = dbHelper.query("select _id from records where serverId="
							+ DatabaseUtils.sqlEscapeString(jsonObj.getString("id")));
					if (cursor.getCount() == 0) {
						itemID = String.valueOf(dbHelper.insert("records", map));
						Log.e(TAG, "Insert of " + itemID + " & Cat : "
								+ CategoryID);
					} else {
						cursor.moveToFirst();
						itemID = String.valueOf(cursor.getInt(0));
						dbHelper.update("records", map, "serverId="
								+ DatabaseUtils.sqlEscapeString(map.getAsString("serverId")));
						Log.e(TAG, "Update of " + itemID + " & Cat : "
								+ CategoryID);
					}
					cursor.close();
				} catch (Exception ex) {
					Log.e(TAG, "Exception:" + ex);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent recordIntent;
			// In the foreground, a tap opens the detail screen directly. Otherwise it goes through
			// SplashActivity with the same extras.
			if (isAppInForeground(this)) {

				// matches() with plain digits succeeds only on the whole string, so only a
				// category exactly "321" or "1122" opens BlogDetailActivity.
				if (CategoryID.matches("321") || CategoryID.matches("1122")) {
					recordIntent = new Intent(this, BlogDetailActivity.class);
					recordIntent.putExtra("itemID", itemID);
					recordIntent.putExtra("category", CategoryID);
				} else {
					recordIntent = new Intent(this, kalmadetail.class);
					recordIntent.putExtra("itemID", itemID);
					recordIntent.putExtra("category", CategoryID);
				}
			} else {
				recordIntent = new Intent(this, SplashActivity.class);
				recordIntent.putExtra("itemID", itemID);
				recordIntent.putExtra("category", CategoryID);
			}

			// FLAG_CANCEL_CURRENT drops the earlier PendingIntent with request code 0, so the tap
			// carries this message's itemID and category.
			PendingIntent recordContentIntent = PendingIntent.getActivity(this, 0,
					recordIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// Without a downloaded bitmap, the text style is used instead of a picture.
			if (bitmap == null) {
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(extras.getString("title")).setSummaryText(extras.getString("text")));	
			} else {
				mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(extras.getString("title"))
				.setSummaryText(extras.getString("text")));	
			}
			
			mBuilder.setContentIntent(recordContentIntent);
			
			break;
			
		default:
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("text")));
			break;
		}

		// Adding Sound, and actions.
		mBuilder.setSound(alarmSound);
		mBuilder.setAutoCancel(true);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

	/**
	 * Check If Application is in Foreground or not
	 * 
	 */
	public static boolean isAppInForeground(Context context) {
		// Looks only at the top task. On newer Android versions, getRunningTasks returns just the
		// caller's own tasks.
		List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		if (task.isEmpty()) {
			return false;
		}
		return task.get(0).topActivity.getPackageName().equalsIgnoreCase(
				context.getPackageName());
	}
	
	/**
	 * Blocks on the network, so it must run off the main thread. Returns null on IOException, or
	 * when the stream does not decode to an image.
	 */
	public Bitmap getBitmapFromURL(String strURL) {
	    try {
	        URL url = new URL(strURL);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        return myBitmap;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	}

}
