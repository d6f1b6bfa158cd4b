// Stand-in for a third-party cross-promotion interstitial (not rebuilt): logs only.
package com.soltador.promo;

import android.app.Activity;
import android.util.Log;

import com.soltador.common.AdProvider;

public class InterstitialAds {
	public static void show(Activity activity, AdProvider provider, String appName, int arg1,
			int arg2, int arg3, int arg4, boolean debug) {
		Log.d("InterstitialAds", "show " + provider + " " + appName);
	}
}
