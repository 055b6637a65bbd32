package net.dravivan.sdk.model;

import org.json.JSONObject;

/**
 * A product of the catalogue; productType "0" is consumable, "1" is not.
 */
public final class ItemPurchase {
	public String id;
	public String categoryKey;
	public String productId;
	public String productType;
	public int itemCount;
	public String itemName;
	public String price;
	public String realPrice;
	public String currency;

	public ItemPurchase(String id, String categoryKey, String productId, String productType, int itemCount, String itemName, String price, String realPrice, String currency) {
		this.id = id;
		this.categoryKey = categoryKey;
		this.productId = productId;
		this.productType = productType;
		this.itemCount = itemCount;
		this.itemName = itemName;
		this.price = price;
		this.realPrice = realPrice;
		this.currency = currency;
	}

	/**
	 * A product as the server and the store page write it.
	 */
	public static ItemPurchase toEntity(JSONObject json) throws Exception {
		String productId = json.getString("productID");
		return new ItemPurchase(productId, json.optString("categoryKey"), productId, json.optString("productType"), json.optInt("itemCount"), json.optString("itemName"), json.optString("price"), "", "");
	}

	/**
	 * Takes the price from Play's SkuDetails.
	 */
	public void setJson(JSONObject json) {
		price = json.optString("price", price);
		realPrice = json.optString("price_amount_micros");
		currency = json.optString("price_currency_code");
	}
}
