/*
 * Holds process-wide static state that the screens share: the configured image loader, the station
 * selected for detail, the change flags SettingsActivity raises, and the map type, distance unit
 * and current location. onCreate runs before any activity, so imageLoader is ready before a screen
 * uses it.
 */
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
	public static boolean searchSettingsChanged, sortChanged, unitsChanged;

	private static Context appContext;
	private static int mapType;
	/**
	 * Starts as kilometres; SettingsActivity overwrites it from the unit spinner when settings are
	 * saved.
	 */
	private static boolean distanceInKms = true;
	private static LatLng currentLocation;

	@Override
	public void onCreate() {
		super.onCreate();
		setAppContext(this);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).build();
		// getInstance returns the library's single loader, and init makes in-memory caching the
		// default for every display.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build());
	}

	public static void setAppContext(Context context) {
		appContext = context;
	}

	// map type: 0 normal, 1 satellite, 2 hybrid, 3 terrain
	public static int getMapType() {
		return mapType;
	}

	public static void setMapType(int type) {
		mapType = type;
	}

	// true = kilometres
	public static boolean getDistanceInKms() {
		return distanceInKms;
	}

	public static void setDistanceInKms(boolean km) {
		distanceInKms = km;
	}

	public static void setCurrentLocation(LatLng location) {
		currentLocation = location;
	}

	public static boolean getAdsEnabled() {
		// Ads show only when neither flag is set; promoEnabled being true, for example, makes this
		// false.
		return !AppConfig.isTestMode && !AppConfig.promoEnabled;
	}
}
