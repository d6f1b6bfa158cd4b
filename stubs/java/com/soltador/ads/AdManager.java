// Stand-in for a third-party ad network's manager (not rebuilt): a placeholder banner and counted interstitial requests.
package com.soltador.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdManager {

	private static final String TAG = "AdManager";
	private static final String BANNER_TAG = "placeholder_banner";
	/** Interstitials asked for so far (read by tests). */
	public static int interstitialRequests;

	public static void init(String marketId, AdsKey key, boolean debug, Object listener) {
		Log.d(TAG, "init " + marketId);
	}

	public static void showBannerAd(Activity activity, ViewGroup container) {
		if (container.findViewWithTag(BANNER_TAG) == null) {
			TextView banner = new TextView(activity);
			banner.setTag(BANNER_TAG);
			banner.setText("Ad");
			banner.setGravity(Gravity.CENTER);
			banner.setTextColor(Color.WHITE);
			banner.setBackgroundColor(Color.GRAY);
			container.addView(banner, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		container.setVisibility(View.VISIBLE);
	}

	public static void showInterstitialAdOnReady(Activity activity) {
		interstitialRequests++;
		Log.d(TAG, "interstitial requested (" + interstitialRequests + ")");
	}

	public static void onDestroy() {
		Log.d(TAG, "onDestroy");
	}
}
