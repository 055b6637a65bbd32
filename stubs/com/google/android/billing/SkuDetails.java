/*
 * Stand-in for Google Play billing's SkuDetails (Play is not reachable here): a product's details
 * as Play's JSON (price, price_amount_micros, price_currency_code).
 */
package com.google.android.billing;

public class SkuDetails {
	private final String mJson;

	public SkuDetails(String json) {
		mJson = json;
	}

	public String getJson() {
		return mJson;
	}
}
