/*
 * Holds one catalogue category, the user's count of it and its products, and converts between
 * these objects and the JSON of the server and the store page. toEntities reads each category and
 * its nested items array; toJsons writes them back under the same field names. ItemStore.init
 * fills DB from toEntities. The category's productType and price are carried in the underscore
 * fields, which toEntities fills and toJsons writes out.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A category of the catalogue, the user's count of it and its products.
 */
public final class ItemCategory {
	public String id;
	public String categoryKey;
	public String categoryName;
	public ArrayList<ItemPurchase> items;
	public int currentCount;
	public String storeTime;
	/**
	 * Both default to "", so toJsons writes "" for a category that toEntities did not build.
	 */
	public String _productType = "";
	public String _price = "";

	public ItemCategory(String id, String categoryKey, String categoryName, ArrayList<ItemPurchase> items, int currentCount, String storeTime) {
		this.id = id;
		this.categoryKey = categoryKey;
		this.categoryName = categoryName;
		this.items = items;
		this.currentCount = currentCount;
		this.storeTime = storeTime;
	}

	public static ArrayList<ItemCategory> toEntities(JSONArray jsons) throws Exception {
		ArrayList<ItemCategory> categories = new ArrayList<ItemCategory>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			String categoryKey = json.getString("categoryKey");
			ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
			// optJSONArray gives null when items is missing, and the loop condition then yields no
			// products.
			JSONArray products = json.optJSONArray("items");
			for (int j = 0; products != null && j < products.length(); j++) {
				items.add(ItemPurchase.toEntity(products.getJSONObject(j)));
			}
			// categoryKey serves as the id too, and storeTime is the time of parsing, not a JSON
			// value; a missing currentCount reads 0 and a missing categoryName reads "".
			ItemCategory category = new ItemCategory(categoryKey, categoryKey, json.optString("categoryName"), items, json.optInt("currentCount"), String.valueOf(System.currentTimeMillis()));
			category._productType = json.optString("productType");
			category._price = json.optString("price");
			categories.add(category);
		}
		return categories;
	}

	/**
	 * The ids, storeTime, realPrice and currency are not written, so a round trip through
	 * toEntities loses them.
	 */
	public static JSONArray toJsons(ArrayList<ItemCategory> categories) throws Exception {
		JSONArray jsons = new JSONArray();
		for (ItemCategory category : categories) {
			JSONArray items = new JSONArray();
			for (ItemPurchase item : category.items) {
				JSONObject json = new JSONObject();
				json.put("productID", item.productId);
				json.put("productType", item.productType);
				json.put("categoryKey", item.categoryKey);
				json.put("itemCount", item.itemCount);
				json.put("itemName", item.itemName);
				json.put("price", item.price);
				items.put(json);
			}
			JSONObject json = new JSONObject();
			json.put("categoryKey", category.categoryKey);
			json.put("categoryName", category.categoryName);
			json.put("productType", category._productType);
			json.put("price", category._price);
			json.put("currentCount", category.currentCount);
			json.put("items", items);
			jsons.put(json);
		}
		return jsons;
	}
}
