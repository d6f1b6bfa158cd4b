package com.soltador.promo;

public class PromoConfig {
	// true: app rows have no thumbnail view.
	public static boolean disableThumbnail;
	// JSON list of the promoted apps (PromoDialog).
	public static String appListUrl = "https://apps.example/promo/apps.json";
}
