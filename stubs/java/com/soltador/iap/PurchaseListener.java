// Stand-in for an app-store billing library's listener (not rebuilt).
package com.soltador.iap;

import com.amazon.device.iap.model.UserDataResponse;
import com.soltador.iap.model.Inventory;
import com.soltador.iap.model.PurchaseUpdates;
import com.soltador.iap.model.Receipt;
import com.soltador.iap.play.util.BillingResult;
import com.soltador.iap.types.ItemType;
import com.soltador.iap.types.RequestStatus;
import com.soltador.iap.types.RequestType;

public interface PurchaseListener {

	void onUserDataResponse(UserDataResponse resp);

	void onRequestResult(RequestType requestType, RequestStatus result, String moreinfo);

	void onPurchaseResult(RequestStatus requestStatus, ItemType reqType, Receipt receipt);

	void onPurchaseUpdatesResult(RequestStatus result, PurchaseUpdates receipt);

	void onSetupFinished(BillingResult result);

	void onPurchaseCancelled(String sku);

	void onRestoreResult(RequestStatus requestStatus, Inventory purchases);
}
