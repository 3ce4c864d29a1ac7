package com.melveza.urdushayari;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens HomeActivity and finishes. Started from a tapped record notification
 * (extras itemID and category), it opens that record's detail screen instead, as
 * GcmIntentService does when the app is in the foreground.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i.hasExtra("itemID")) {
			String category = i.getStringExtra("category");
			Intent detail = new Intent(this, "321".equals(category) || "1122".equals(category)
					? BlogDetailActivity.class : kalmadetail.class);
			detail.putExtra("itemID", i.getStringExtra("itemID"));
			detail.putExtra("category", category);
			startActivity(detail);
		} else {
			startActivity(new Intent(this, HomeActivity.class));
		}
		finish();
	}
}
