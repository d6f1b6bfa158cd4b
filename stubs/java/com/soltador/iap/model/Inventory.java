// Stand-in for an app-store billing library's inventory (not rebuilt): the SKUs owned.
package com.soltador.iap.model;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

	private final Set<String> skus;

	public Inventory(Set<String> skus) {
		this.skus = new HashSet<String>(skus);
	}

	public boolean hasPurchase(Product product) {
		return skus.contains(product.sku);
	}
}
