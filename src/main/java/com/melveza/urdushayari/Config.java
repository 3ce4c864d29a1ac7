package com.melveza.urdushayari;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the SharedPreferences named "urdushayari".
 */
public class Config {

	private SharedPreferences pref;

	public Config(Context context) {
		pref = context.getSharedPreferences("urdushayari", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored setting, or null when none is stored.
	 */
	public String getLocal(String key) {
		return pref.getString(key, null);
	}
}
