// Stand-in for an app-store billing library's request type (not rebuilt).
package com.soltador.iap.types;

public enum RequestType {
	GET_AVAILABLE_ITEM, PURCHASE, GET_PURCHASED_ITEM
}
