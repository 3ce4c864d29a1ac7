package com.melveza.urdushayari;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import publisher.PublisherServer;

/**
 * Drives the app as its users, the publisher's server and GCM do; for the tests and the start.
 */
class AppDriver {

	/**
	 * Starts the publisher's stand-in on the sample records and images, and points apiurl and
	 * imageurl at it.
	 */
	static PublisherServer serve(int port) throws Exception {
		PublisherServer server = new PublisherServer(port, new File("stubs/publisher/records.json"), new File("stubs/publisher/img"));
		RuntimeEnvironment.getApplication().getSharedPreferences("urdushayari", Context.MODE_PRIVATE).edit()
				.putString("apiurl", server.url()).putString("imageurl", server.url()).commit();
		return server;
	}

	/**
	 * Runs the main looper until done holds, for ten seconds at most.
	 */
	static void await(String what, Callable<Boolean> done) throws Exception {
		for (long deadline = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Broadcasts a GCM message with these extras to the app's receiver and runs the service it
	 * starts until the wake lock is released.
	 */
	static void deliver(Map<String, String> extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		notifications().cancelAll();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			message.putExtra(extra.getKey(), extra.getValue());
		}
		app.sendOrderedBroadcast(message, null);
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		await("the wake lock's release", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * The notification that the last message posted before it released the wake lock.
	 */
	static Notification posted() {
		Notification posted = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
		if (posted == null) {
			fail("no notification by the wake lock's release");
		}
		return posted;
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
