// Stand-in for a third-party ad network's key holder (not rebuilt): keeps the keys it is given.
package com.soltador.ads;

public class AdsKey {

	String moPubMobileBannerKey, moPubMobileInterstialKey, moPubTabletBannerKey,
			moPubTabletInterstialKey, amazonAdKey;

	public void setMoPubMobileBannerKey(String key) {
		moPubMobileBannerKey = key;
	}

	public void setMoPubMobileInterstialKey(String key) {
		moPubMobileInterstialKey = key;
	}

	public void setMoPubTabletBannerKey(String key) {
		moPubTabletBannerKey = key;
	}

	public void setMoPubTabletInterstialKey(String key) {
		moPubTabletInterstialKey = key;
	}

	public void setAmazonAdKey(String key) {
		amazonAdKey = key;
	}
}
