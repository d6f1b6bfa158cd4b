// Stand-in for a third-party ad network's Amazon adapter (not rebuilt): only its pause flag.
package com.soltador.ads.amazon;

public class AmazonAds {
	public static boolean isActivityPaused;
}
