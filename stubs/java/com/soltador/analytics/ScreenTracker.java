// Stand-in for an analytics service's screen tracker (not rebuilt): logs only.
package com.soltador.analytics;

import android.util.Log;

public class ScreenTracker {
	public static void track(String event) {
		Log.d("ScreenTracker", event);
	}
}
