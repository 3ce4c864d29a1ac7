package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the analytics tracker (the service is not rebuilt): sends nothing anywhere.
 */
public class Tracker {

	Tracker() {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
