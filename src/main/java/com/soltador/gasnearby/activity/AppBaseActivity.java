/*
 * Base screen that wires in-app billing, ads and a promo dialog into the screens that extend it.
 * onResume calls initBilling, which picks the store from AppConfig.store and registers a
 * BillingListener with the shared PurchaseManager; a successful setup starts one inventory query
 * per process, guarded by the static inventoryQueried flag. A purchase or restore of the ad-free
 * product sets AppConfig.isTestMode and runs onLoadStarted, which stores app_purchased in the
 * settings preferences, calls the onPurchaseRefreshed and onPurchaseStateChanged hooks and calls
 * AdManager.onDestroy. showAd and initAds read the same flags, so once isTestMode is set banners
 * are hidden and interstitials stop.
 */
package com.soltador.gasnearby.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.iap.model.UserDataResponse;
import com.soltador.ads.AdManager;
import com.soltador.ads.AdsKey;
import com.soltador.ads.amazon.AmazonAds;
import com.soltador.analytics.Analytics;
import com.soltador.analytics.ScreenTracker;
import com.soltador.common.AdProvider;
import com.soltador.gasnearby.AppConfig;
import com.soltador.gasnearby.R;
import com.soltador.iap.PurchaseListener;
import com.soltador.iap.PurchaseManager;
import com.soltador.iap.model.Inventory;
import com.soltador.iap.model.PurchaseUpdates;
import com.soltador.iap.model.Receipt;
import com.soltador.iap.play.util.BillingResult;
import com.soltador.iap.types.Environment;
import com.soltador.iap.types.ItemType;
import com.soltador.iap.types.RequestStatus;
import com.soltador.iap.types.RequestType;
import com.soltador.iap.types.Store;
import com.soltador.promo.apps.PromoDialog;

public class AppBaseActivity extends ActionBarActivity {

	String logTag = AppBaseActivity.class.getSimpleName();
	public AlertDialog alertDialog = null;
	/**
	 * Static, so it outlives each activity instance: after the first restore result in the
	 * process, setup no longer queries inventory and setup failures are no longer tracked.
	 */
	private static boolean inventoryQueried = false;
	private PurchaseManager billingHelper = PurchaseManager.getInstance();
	/**
	 * Gates the restore-failure alert for GET_PURCHASED_ITEM; onSetupFinished resets it to false.
	 */
	private boolean restoreRequested = false;
	private PromoDialog promoDialog = null;

	/**
	 * Does work only when isTestMode is set, which the purchase and restore paths do first. commit
	 * writes app_purchased synchronously before the subclass hooks run, then any upgrade dialog
	 * still held is dropped and the ad manager is shut down.
	 */
	private void onLoadStarted() {
		if (AppConfig.isTestMode) {

			SharedPreferences settings = getSharedPreferences("settings",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("app_purchased", true);
			editor.commit();
			onPurchaseRefreshed();
			onPurchaseStateChanged();
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			AdManager.onDestroy();
		}
	}

	/**
	 * Any exception is swallowed, so a null container is ignored.
	 */
	protected void hideView(ViewGroup adContainer) {
		try {
			adContainer.setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	// Builds and shows the dialog on the UI thread.
	void showAlert(final String message, final String title) {
		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder bld = new AlertDialog.Builder(
							AppBaseActivity.this);
					// An empty title leaves the dialog with no title text.
					if (title.length() > 0) {
						bld.setTitle(title);
					}
					bld.setMessage(message);
					bld.setNeutralButton("OK", null);
					Log.d(logTag, "Showing alert dialog: " + message);
					bld.create().show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void showAd(final boolean isBannerAd, ViewGroup adContainer) {

		try {

			// Ads run only when neither isTestMode (also set after an ad-free purchase) nor
			// promoEnabled is set; otherwise the container is hidden.
			if (!AppConfig.isTestMode && !AppConfig.promoEnabled) {
				if (isBannerAd) {
					AdManager.showBannerAd(this, adContainer);
				} else {

					SharedPreferences settings = getSharedPreferences("settings",
							Context.MODE_PRIVATE);
					// Interstitials are rate-limited by a persisted counter: calls one to three
					// only bump ad_count_search, and every fourth call saves 0 and requests an
					// interstitial. For example a stored 3 becomes 4, 4 % 4 == 0, so an ad is
					// requested and 0 is saved.
					int currentCount = settings.getInt("ad_count_search", 0) + 1;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("ad_count_search", currentCount);
					if (currentCount % 4 == 0) {
						editor.putInt("ad_count_search", 0);
						AdManager.showInterstitialAdOnReady(this);
					}
					// apply writes asynchronously, so the counter update does not block the UI
					// thread.
					editor.apply();
				}
			} else {
				hideView(adContainer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on every onResume, so the billing helper is initialised again each time the screen
	 * returns; skipped entirely when promoEnabled is set.
	 */
	protected void initBilling() {
		if (!AppConfig.promoEnabled) {
			// Falls back to the Play store for any AppConfig.store value not listed below.
			Store store = Store.PLAY_STORE;
			switch (AppConfig.store) {
				case GOOGLE_PLAY:
					store = Store.PLAY_STORE;
					break;
				case AMAZON:
					store = Store.AMAZON_STORE;
					break;
				case BLACKBERRY:
					store = Store.BLACKBERRY_STORE;
					break;
				case SAMSUNG:
					store = Store.SAMSUNG_STORE;
					break;
				default:
					break;
			}
			Environment environment = Environment.LIVE;
			String signature = "YOUR_PLAY_LICENSE_KEY";
			billingHelper.init(this, store, signature, environment,
					new BillingListener());
			billingHelper.setDebugLogging(false);
		}
	}

	protected void initAds() {
		if (!AppConfig.isTestMode && !AppConfig.promoEnabled) {
			AdsKey key = new AdsKey();
			key.setMoPubMobileBannerKey("YOUR_MOPUB_PHONE_BANNER_ID");
			key.setMoPubMobileInterstialKey("YOUR_MOPUB_PHONE_INTERSTITIAL_ID");
			key.setMoPubTabletBannerKey("YOUR_MOPUB_TABLET_BANNER_ID");
			key.setMoPubTabletInterstialKey("YOUR_MOPUB_TABLET_INTERSTITIAL_ID");
			key.setAmazonAdKey("YOUR_AMAZON_AD_KEY");
			AdManager.init(AppConfig.store.getMarketId(), key, false, null);
		}
	}

	public void showPromoDialog() {
		// Keeps one promo dialog at a time: a new one is built only when none is held or the held
		// one is no longer showing, and both dismiss and cancel clear the reference.
		if (promoDialog == null || !promoDialog.isShowing()) {
			promoDialog = new PromoDialog(this);
			promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					promoDialog = null;
				}
			});
			promoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					promoDialog = null;
				}
			});
			promoDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees every result before the default handling.
		billingHelper.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every screen shows an up arrow with the app's navigation drawable.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class BillingListener implements PurchaseListener {

		@Override
		public void onUserDataResponse(UserDataResponse resp) {
		}

		@Override
		public void onRequestResult(RequestType requestType, RequestStatus result,
									String moreinfo) {
			try {
				// Reports failures per request type: PURCHASE always tracks a failure event and
				// shows an alert except on Amazon, and GET_PURCHASED_ITEM alerts only when
				// restoreRequested is set.
				switch (requestType) {
					case GET_AVAILABLE_ITEM:
						if (result == RequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
							Log.d(logTag, "Success with unaviable Sku");
						} else {
							Log.d(logTag, "failed");

						}
						break;
					case PURCHASE:
						trackEvent("IAP/Failed/" + moreinfo);
						Analytics.sendEvent("IAP", "Failed", moreinfo);
						if (result == RequestStatus.INVALID_SKU) {

							Log.d(logTag, "invalid sku");
							if (AppConfig.store != AdProvider.AMAZON) {
								showAlert("Invalid Item", "Error!");
							}
						} else {

							Log.d(logTag, "failed");

							if (AppConfig.store != AdProvider.AMAZON) {
								showAlert(
										getResources().getString(R.string.iap_failure_message),
										getResources().getString(R.string.iap_failure_title));
							}

						}

						break;
					case GET_PURCHASED_ITEM:
						Log.d(logTag, "failed ");
						if (restoreRequested) {
							if (AppConfig.store != AdProvider.AMAZON) {
								showAlert(
										getResources().getString(
												R.string.iap_restore_failure_message),
										getResources().getString(
												R.string.iap_restore_failure_title));
							}
						}

						break;
				}
			} catch (Exception e2) {

			}
		}

		@Override
		public void onPurchaseResult(RequestStatus requestStatus,
									 ItemType reqType, Receipt receipt) {
			try {
				String productSKU = null;

				// The SKU comes from the billing helper's last purchase, not from the receipt;
				// only the ad-free product is acted on, and other SKUs or statuses fall through
				// with no effect.
				productSKU = billingHelper.getLastPurchasedSku();

				if (requestStatus == RequestStatus.SUCCESSFUL
						&& AppConfig.adFreeProduct.matchesSku(productSKU)) {
					Log.d(logTag, "Purchase is premium upgrade. Congratulating user.");
					// Setting isTestMode first lets onLoadStarted persist the purchase, and showAd
					// and initAds then skip ads for the rest of the process.
					AppConfig.isTestMode = true;
					onLoadStarted();
					trackEvent("IAP/NoAds");
					Analytics.sendEvent("IAP", "Status", "NoAds");
					showAlert(getResources().getString(R.string.iap_success_message),
							getResources().getString(R.string.iap_success_title));
				} else if (requestStatus == RequestStatus.ALREADY_PURCHASED
						&& AppConfig.adFreeProduct.matchesSku(productSKU)) {
					Log.d(logTag, "already purchased");
					// An already-owned product is handled as a restore: same unlock path, restore
					// wording in the alert.
					AppConfig.isTestMode = true;
					onLoadStarted();
					trackEvent("RestoreSuccess");
					showAlert(
							getResources().getString(R.string.iap_restore_success_message),
							getResources().getString(R.string.iap_restore_success_title));
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onPurchaseUpdatesResult(RequestStatus result,
											PurchaseUpdates receipt) {
			try {
				if (AppConfig.store == AdProvider.AMAZON) {

				}

			} catch (Exception e) {
			}
		}

		/**
		 * Failures are tracked only until the first restore result arrives; on success an
		 * inventory query starts unless one already finished in this process.
		 */
		@Override
		public void onSetupFinished(BillingResult result) {
			if (!result.isSuccess()) {
				if (!inventoryQueried) {
					trackEvent("IAP/Failed/Problem setting up in-app billing");
					Analytics.sendEvent("IAP", "Failed", "Problem setting up in-app billing");
				}
				return;
			} else {
				Log.d(logTag, "Setup successful. Querying inventory.");
				restoreRequested = false;
				if (!inventoryQueried) {
					billingHelper.queryInventory();
				}

			}
		}

		@Override
		public void onPurchaseCancelled(String sku) {
			trackEvent("IAP/Cancel");
			Analytics.sendEvent("IAP", "Status", "Cancel");
		}

		@Override
		public void onRestoreResult(RequestStatus requestStatus,
									Inventory purchases) {
			try {
				// A null inventory or one without the ad-free product clears app_purchased; the
				// no-purchase alert appears only after the first query, so the automatic startup
				// query stays silent.
				if (purchases != null
						&& purchases.hasPurchase(AppConfig.adFreeProduct)) {
					trackEvent("IAP/RestoreSuccess");
					Analytics.sendEvent("IAP", "Status", "RestoreSuccess");
					AppConfig.isTestMode = true;
					showAlert(
							getResources().getString(R.string.iap_restore_success_message),
							getResources().getString(R.string.iap_restore_success_title));
					onLoadStarted();
				} else {
					SharedPreferences settings = getSharedPreferences(
							"settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("app_purchased", false);
					editor.commit();
					if (inventoryQueried) {
						showAlert(
								getResources().getString(
										R.string.iap_restore_no_purchase_message),
								getResources().getString(
										R.string.iap_restore_no_purchase_title));
					}

				}

				Log.d(logTag, "Initial inventory query finished; enabling main UI.");
				// Set after either branch, marking the first query done for the whole process.
				inventoryQueried = true;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Upgrade starts a purchase of the ad-free product and Restore requests a restore; both
	 * dismiss and clear alertDialog first, and their outcomes arrive through BillingListener.
	 */
	public void showUpgradeDialog() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(R.string.iap_title);
		bld.setMessage(R.string.iap_msg);
		bld.setPositiveButton(getResources().getString(R.string.iap_upgrade),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						alertDialog = null;
						billingHelper.purchase(AppConfig.adFreeProduct, "");

					}
				});
		bld.setNegativeButton(getResources().getString(R.string.iap_restore),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						alertDialog = null;
						billingHelper.restorePurchases("");
					}
				});
		alertDialog = bld.create();
		alertDialog.show();
	}

	protected void onPurchaseStateChanged() {
	}

	protected void onPurchaseRefreshed() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Amazon ads are told the activity is paused; onResume clears the flag under the same
		// condition.
		if (!AppConfig.promoEnabled && AppConfig.store == AdProvider.AMAZON) {
			AmazonAds.isActivityPaused = true;
		}
		// Pauses the billing helper; initBilling in onResume sets it up again.
		billingHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!AppConfig.promoEnabled && AppConfig.store == AdProvider.AMAZON) {
			AmazonAds.isActivityPaused = false;
		}
		initBilling();
	}

	public void trackEvent(String event) {
		ScreenTracker.track(event);
	}

	// Up (shown by onCreate on every screen) leaves the screen, where the screen has no use of its own.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
