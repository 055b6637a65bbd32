/*
 * Stand-in for Google Play billing's Inventory (Play is not reachable here): the stand-in's
 * inventory owns nothing and knows no product details.
 */
package com.google.android.billing;

public class Inventory {

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public boolean hasPurchase(String sku) {
		return false;
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
