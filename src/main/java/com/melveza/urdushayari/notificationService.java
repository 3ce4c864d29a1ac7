package com.melveza.urdushayari;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that HomeActivity.isMyServiceRunning looks for. Nothing starts it.
 */
public class notificationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
