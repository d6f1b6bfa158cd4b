// Stand-in for an app-store billing library's request status (not rebuilt).
package com.soltador.iap.types;

public enum RequestStatus {
	SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED, INVALID_SKU, ALREADY_PURCHASED
}
