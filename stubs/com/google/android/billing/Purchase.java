/*
 * Stand-in for Google Play billing's Purchase (Play is not reachable here): a bought product.
 */
package com.google.android.billing;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
