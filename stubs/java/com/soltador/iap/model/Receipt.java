// Stand-in for an app-store billing library's purchase receipt (not rebuilt).
package com.soltador.iap.model;

public class Receipt {

	public final String sku;

	public Receipt(String sku) {
		this.sku = sku;
	}
}
