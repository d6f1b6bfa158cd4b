// Stand-in for the Amazon Mobile Ads SDK (not rebuilt): logs the app key it is given.
package com.amazon.device.ads;

import android.util.Log;

public class AdRegistration {
	public static void setAppKey(String appKey) {
		Log.d("AdRegistration", "setAppKey");
	}
}
