// Stand-in for an analytics service (not rebuilt): logs the events only.
package com.soltador.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {

	private static final String TAG = "Analytics";

	public static void endSession(Context context) {
		Log.d(TAG, "endSession");
	}

	public static void logCategoryEvent(String category, String action, String label) {
		Log.d(TAG, category + "/" + action + "/" + label);
	}

	public static void logEvent(String event) {
		Log.d(TAG, event);
	}

	public static void sendEvent(String category, String action, String label) {
		Log.d(TAG, category + "/" + action + "/" + label);
	}

	public static void trackScreen(String screen) {
		Log.d(TAG, "screen " + screen);
	}
}
