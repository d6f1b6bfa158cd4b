package com.soltador.gasnearby;

import com.soltador.common.AdProvider;
import com.soltador.iap.model.Product;

// App-wide switches, keys and remote hosts (hosts are settable so runs can point them elsewhere).
public class AppConfig {

	// true once the ad-free upgrade is owned
	public static boolean isTestMode = false;
	public static boolean promoEnabled = false;
	// gas-price search switched on (pref "gas_enabled")
	public static boolean gasPricesEnabled = true;
	public static AdProvider store = AdProvider.GOOGLE_PLAY;
	public static Product adFreeProduct = new Product("remove_ads");

	public static String mapsApiHost = "https://maps.googleapis.com";
	public static String mapsHost = "http://maps.google.com";
	public static String streetViewHost = "http://cbk0.google.com";
	public static String lookupHost = "https://lookup.example";
	public static String gasApiUrl = "https://gas.example";

	public static String getAmazonAdsKey() {
		return "YOUR_AMAZON_APP_KEY";
	}

	public static String getMapsApiKey() {
		return "YOUR_MAPS_API_KEY";
	}
}
