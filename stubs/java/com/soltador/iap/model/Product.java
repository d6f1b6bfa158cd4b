// Stand-in for an app-store billing library's product (not rebuilt): a SKU.
package com.soltador.iap.model;

public class Product {

	public final String sku;

	public Product(String sku) {
		this.sku = sku;
	}

	public boolean matchesSku(String sku) {
		return this.sku.equals(sku);
	}
}
