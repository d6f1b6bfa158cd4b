package com.soltador.gasnearby;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.soltador.app.common.model.GasStation;

// Application: shared image loader and the state the screens pass to each other.
public class GasApplication extends Application {

	public static ImageLoader imageLoader;
	public static GasStation selectedPlace;
	// Set by SettingsActivity: search again / re-sort / units changed.
	public static boolean locationPermitted, isNavigating, isPromoShown;

	private static Context appContext;
	private static int zoomLevel;
	private static boolean useLocalizedDistance = true;
	private static LatLng currentLocation;

	@Override
	public void onCreate() {
		super.onCreate();
		setAppContext(this);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build());
	}

	public static void setAppContext(Context context) {
		appContext = context;
	}

	// map type: 0 normal, 1 satellite, 2 hybrid, 3 terrain
	public static int getZoomLevel() {
		return zoomLevel;
	}

	public static void setZoomLevel(int level) {
		zoomLevel = level;
	}

	// true = kilometres
	public static boolean getUseLocalizedDistance() {
		return useLocalizedDistance;
	}

	public static void setUseLocalizedDistance(boolean km) {
		useLocalizedDistance = km;
	}

	public static void setCurrentLocation(LatLng location) {
		currentLocation = location;
	}

	public static boolean getAdsEnabled() {
		return !AppConfig.isTestMode && !AppConfig.promoEnabled;
	}
}
