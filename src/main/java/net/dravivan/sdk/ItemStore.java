/*
 * Keeps the item catalogue and the user's item counts in DB. init fetches API_ITEMS_INIT on a new
 * thread, replaces every category and purchase, merges the server's counts into the local rows,
 * and then hands sStatus to the listener. setItemCount and addItemCount write locally; with unsent
 * set, the row is marked "0". sendItems runs on the caller's thread: it PUTs every "0" row and
 * marks the rows "1" only after Http.put returns. sendLog posts purchase steps on a new thread and
 * drops any failure.
 */
package net.dravivan.sdk;

import android.content.Context;

import java.util.ArrayList;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The item store: the catalogue and the user's item counts, one row per item key. A count changed
 * as unsent (send_status "0") stays so until sendItems has sent it.
 */
final class ItemStore {

	static AppC.Status sStatus = AppC.Status.NONE;

	void init(final Context context, final AppC.OnInitListener onInitListener) {
		// LOADING is set before the thread starts, so readers of the static sStatus see it until
		// the listener is called.
		sStatus = AppC.Status.LOADING;
		Utils.connThread(new Runnable() {
			public void run() {
				try {
					DB db = new DB(context);
					JSONObject res = Http.get(Const.API_ITEMS_INIT);
					// The old catalogue is cleared before the server's is written, so the table
					// holds only the categories and products of this reply.
					db.removeItemCategories();
					db.removeItemPurchases();
					for (ItemCategory category : ItemCategory.toEntities(res.getJSONArray("categories"))) {
						db.createItemCategory(category);
						for (ItemPurchase item : category.items) {
							db.createItemPurchase(item);
						}
					}
					JSONArray items = res.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject json = items.getJSONObject(i);
						String key = json.getString("key");
						// The server's key serves as both id and key, and the row counts as sent
						// because it came from the server.
						ItemInfo item = new ItemInfo(key, key, json.optString("name"), json.getInt("count"), json.optString("storeTime"), "1");
						ItemInfo local = db.findItemInfoByKey(key);
						if (local == null) {
							db.createItemInfo(item);
						} else if (!"0".equals(local.sendStatus)) {
							db.storeItemInfo(item);
						}
					}
					// SUCCESS is reached only when no step threw; the listener then runs on this
					// background thread in either case.
					sStatus = AppC.Status.SUCCESS;
				} catch (Exception e) {
					sStatus = AppC.Status.FAILURE;
				}
				onInitListener.onStarted(sStatus);
			}
		});
	}

	/**
	 * Sends the counts not yet sent and marks them sent. Runs on the caller's thread.
	 */
	void sendItems(Context context) {
		DB db = new DB(context);
		ArrayList<ItemInfo> items = db.findItemInfosBySendStatus("0");
		if (items.isEmpty()) {
			return;
		}
		try {
			JSONArray jsons = new JSONArray();
			for (ItemInfo item : items) {
				JSONObject json = new JSONObject();
				json.put("key", item.key);
				json.put("name", item.name);
				json.put("count", item.count);
				json.put("storeTime", item.storeTime);
				jsons.put(json);
			}
			JSONObject req = new JSONObject();
			req.put("items", jsons);
			// If put throws, no row is marked, so the next call sends the same rows again.
			Http.put(Const.API_ITEMS_SYNC, req);
			for (ItemInfo item : items) {
				// Rows are marked by id, which init and setItemCount set equal to the key.
				db.storeItemInfoBySendStatus(item.id, "1");
			}
		} catch (Exception ignore) {
		}
	}

	void createActiveItem(Context context, ItemActive activeItem) {
		new DB(context).createActiveItem(activeItem);
	}

	ArrayList<ItemActive> getActiveCategories(Context context) {
		return new DB(context).findActiveItemsAll();
	}

	int addItemCount(Context context, String key, int num, boolean unsent) {
		// A missing key counts as 0; for example, a count of 5 plus 3 is stored as 8, and 8 is
		// returned.
		return setItemCount(context, key, getItemCount(context, key) + num, unsent);
	}

	/**
	 * @param unsent true marks the row for sendItems
	 */
	int setItemCount(Context context, String key, int num, boolean unsent) {
		DB db = new DB(context);
		ItemInfo item = db.findItemInfoByKey(key);
		// The time of the change, in milliseconds, stored as a string.
		String storeTime = String.valueOf(System.currentTimeMillis());
		if (item == null) {
			db.createItemInfo(new ItemInfo(key, key, "", num, storeTime, unsent ? "0" : "1"));
		} else {
			item.count = num;
			item.storeTime = storeTime;
			// When unsent is false, the current sendStatus is kept, so a row still at "0" is not
			// marked as sent.
			if (unsent) {
				item.sendStatus = "0";
			}
			db.storeItemInfo(item);
		}
		return num;
	}

	int getItemCount(Context context, String key) {
		ItemInfo item = getItem(context, key);
		// A missing row reads as 0 rather than null.
		return item == null ? 0 : item.count;
	}

	ItemInfo getItem(Context context, String key) {
		return new DB(context).findItemInfoByKey(key);
	}

	ArrayList<ItemInfo> getItems(Context context) {
		return new DB(context).findItemInfoAll();
	}

	void removeItems(Context context) {
		new DB(context).removeItemInfos();
	}

	ItemPurchase getItemPurchase(Context context, String productId) {
		return new DB(context).findItemPurchaseByProductId(productId);
	}

	/**
	 * Sends a purchase step ("click", "order", "purchase") of the product to the server, in the
	 * background.
	 */
	void sendLog(final String type, final ItemPurchase item) {
		Utils.connThread(new Runnable() {
			public void run() {
				try {
					JSONObject req = new JSONObject();
					req.put("type", type);
					req.put("productID", item.productId);
					req.put("categoryKey", item.categoryKey);
					req.put("productType", item.productType);
					Http.put(Const.API_ITEMS_LOG, req);
				} catch (Exception ignore) {
				}
			}
		});
	}
}
