// Stand-in for an app-store billing service (not rebuilt): answers unpaid unless a test grants a product.
package com.soltador.iap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.soltador.iap.model.Inventory;
import com.soltador.iap.model.Product;
import com.soltador.iap.model.Receipt;
import com.soltador.iap.play.util.BillingResult;
import com.soltador.iap.types.Environment;
import com.soltador.iap.types.ItemType;
import com.soltador.iap.types.RequestStatus;
import com.soltador.iap.types.RequestType;
import com.soltador.iap.types.Store;

import java.util.HashSet;
import java.util.Set;

public class PurchaseManager {

	private static final String TAG = "PurchaseManager";
	private static final PurchaseManager INSTANCE = new PurchaseManager();
	private final Set<String> owned = new HashSet<String>();
	private PurchaseListener listener;
	private String lastPurchasedSku;
	private boolean debug;

	public static PurchaseManager getInstance() {
		return INSTANCE;
	}

	public void init(Context context, Store store, String signature, Environment environment,
			PurchaseListener listener) {
		this.listener = listener;
		post(new Runnable() {
			@Override
			public void run() {
				PurchaseManager.this.listener.onSetupFinished(new BillingResult(true));
			}
		});
	}

	public void setDebugLogging(boolean enabled) {
		debug = enabled;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public String getLastPurchasedSku() {
		return lastPurchasedSku;
	}

	public void purchase(final Product product, String payload) {
		post(new Runnable() {
			@Override
			public void run() {
				if (owned.contains(product.sku)) {
					lastPurchasedSku = product.sku;
					listener.onPurchaseResult(RequestStatus.SUCCESSFUL, ItemType.ENTITLED,
							new Receipt(product.sku));
				} else {
					listener.onRequestResult(RequestType.PURCHASE, RequestStatus.FAILED,
							"not purchased");
				}
			}
		});
	}

	public void queryInventory() {
		restorePurchases(null);
	}

	public void restorePurchases(String payload) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onRestoreResult(RequestStatus.SUCCESSFUL, new Inventory(owned));
			}
		});
	}

	/** Marks a product as bought. Only tests call this. */
	public void grantForTest(Product product) {
		owned.add(product.sku);
	}

	/** Undoes grantForTest. Only tests call this. */
	public void revokeForTest(Product product) {
		owned.remove(product.sku);
	}

	public void onPause() {
	}

	public void dispose() {
		listener = null;
	}

	// Callbacks come on the main looper; none after dispose().
	private void post(final Runnable callback) {
		if (debug) {
			Log.d(TAG, "request queued");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					callback.run();
				}
			}
		});
	}
}
