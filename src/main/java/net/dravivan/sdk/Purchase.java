/*
 * Wraps Google Play in-app billing through IabHelper and keeps the local item store's counts in
 * step with purchases. Construction starts billing setup. When setup succeeds, the product ids
 * stored in DB are queried and their SKU details are saved back. For those products, owned items
 * of type "1" set their count to 1 or 0, and owned items of any other type are consumed. A
 * purchase is started with launchPurchaseFlow, and the host activity must pass its result to
 * isPurchaseResult so the helper can finish it. The finished purchase is either consumed first or
 * credited directly, and both routes end in updateItem, which raises the count and reports JSON to
 * the listener.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.billing.IabException;
import com.google.android.billing.IabHelper;
import com.google.android.billing.IabResult;
import com.google.android.billing.Inventory;
import com.google.android.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

final class Purchase {
	private ItemStore mItemStore;
	private Activity mActivity;
	private IabHelper mHelper;
	private OnAppCPurchaseListener mOnAppCPurchaseListener;

	/**
	 * Request code given to launchPurchaseFlow; the helper matches the result routed through
	 * isPurchaseResult against it.
	 */
	public static final int REQUEST_CODE = 5475;
	
	/**
	 * A failed result, a null purchase or a SKU unknown to DB ends the flow by clearing
	 * ItemStoreActivity.sActionFlg; otherwise updateItem clears the flag after crediting.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, com.google.android.billing.Purchase purchase) 
		{
			if (result.isFailure()) {
				ItemStoreActivity.sActionFlg = false;
				return;      
			} else {
				if (purchase == null) {
					ItemStoreActivity.sActionFlg = false;
					return;
				}
				
				Context context = mActivity.getApplicationContext();
				DB db = new DB(context);
				
				ItemPurchase item = db.findItemPurchaseByProductId(purchase.getSku());
				if(item == null){
					ItemStoreActivity.sActionFlg = false;
					return;
				}
				
				// productType "0" is consumable and is consumed before it is counted
				if(item.productType.equals("0")){
					try {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} catch (Exception e) {}
				} else {
					updateItem(purchase);
				}
			}
		}
	};

	/**
	 * Credits the item only after a successful consume, so a failed consume leaves the count
	 * unchanged.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(com.google.android.billing.Purchase purchase, IabResult result) {

			if (result.isSuccess()) {
				updateItem(purchase);
			}
		}
	};
	
	/**
	 * If the activity does not implement OnAppCPurchaseListener, the cast throws and a listener
	 * that ignores every call is used instead, so the listener field is never null.
	 */
	Purchase(Activity activity){
		mActivity = activity;
		mItemStore = new ItemStore();
		try{
			mOnAppCPurchaseListener = (OnAppCPurchaseListener)activity;
		} catch (Exception e){
			mOnAppCPurchaseListener = new OnAppCPurchaseListener(){
				public void onStarted(boolean flg) {}
				public void resultPurchase(boolean flg, String result) {}
			};
		}
		init();
	}
	
	void init(){
		Context context = mActivity.getApplicationContext();
		
		mHelper = new IabHelper(context, "");
		// Setup runs asynchronously: a failed setup is reported as onStarted(false), while success
		// moves on to itemInfoAsync, which reports onStarted itself.
		mHelper.startSetup(new IabHelper. OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result){
				if (!result.isSuccess()) {
					mOnAppCPurchaseListener.onStarted(false);
				} else {
					itemInfoAsync();
				}
			}
		});
	}
	
	/**
	 * Synchronous form of the query in itemInfoAsync over the same product ids; a failed query
	 * returns without further work.
	 */
	void itemInfo(){
		
		ArrayList<String> productIds = new ArrayList<String>();
		DB db = new DB(mActivity.getApplicationContext());
		ArrayList<ItemPurchase> purchaseItems = db.findItemPurchaseAll();
		
		for(ItemPurchase item : purchaseItems){
			productIds.add(item.productId);
		}
		
		Inventory inv;
		try {
			inv = mHelper.queryInventory(true, productIds);
		} catch (IabException e) {
			e.printStackTrace();
			return;
		}
		
		for(String sku : productIds){
			inv.getSkuDetails(sku);
		}
	}
	
	void itemInfoAsync(){
		final Context context = mActivity.getApplicationContext();
		final DB comDB = new DB(context);
		ArrayList<ItemPurchase> itemPurchases = comDB.findItemPurchaseAll();
		
		final ArrayList<String> productIds = new ArrayList<String>();
		for (ItemPurchase item : itemPurchases) {
			productIds.add(item.productId);
		}
		
		// Passing true asks for SKU details as well as owned purchases for the listed ids.
		mHelper.queryInventoryAsync(true, productIds, new IabHelper. QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isFailure()) {
					mOnAppCPurchaseListener.onStarted(false);
				} else {
					
					ItemPurchase itemPurchase;
					// Each id is handled on its own: an id missing from DB or from the inventory,
					// or any exception, skips only that id, and onStarted(true) follows the loop
					// either way.
					for(String productId : productIds){
						itemPurchase = comDB.findItemPurchaseByProductId(productId);
						if (itemPurchase == null) continue;
						try{
							SkuDetails skudetails = inv.getSkuDetails(productId);
							if(skudetails == null) continue;
							
							JSONObject json = new JSONObject(skudetails.getJson());
							itemPurchase.setJson(json);
							
							boolean hasFlg = inv.hasPurchase(productId);
							mItemStore.getItemCount(context, itemPurchase.categoryKey);
							
							// Type "1" items mirror ownership as a count, 1 when owned and 0 when
							// not; other owned items are consumed so they can be bought again, and
							// the consume listener then credits their count.
							if(itemPurchase.productType.equals("1")){
								mItemStore.setItemCount(context, itemPurchase.categoryKey, hasFlg?1:0, false);
							} else {
								if(hasFlg){
									try {
										mHelper.consumeAsync(inv.getPurchase(productId), mConsumeFinishedListener);
									} catch (Exception e) {
										Log.d("appc", "error consume", e);
									}
								}
							}
							// Saves the record with the SKU JSON applied by setJson.
							comDB.storeItemPurchase(itemPurchase);
						} catch (Exception e) {}
					}
					mOnAppCPurchaseListener.onStarted(true);
				}
			}
		});
	}
	
	void purchase(final String productId){
		final Context context = mActivity.getApplicationContext();
		// Without a license key the call returns with no purchase flow and no log.
		if (Preference.isLicenseKey(context)==false) return;
		
		try {
			Utils.connThread(new Runnable() {
				public void run() {
					ItemPurchase item = mItemStore.getItemPurchase(context, productId);
					// The "click" log is sent before the flow is launched and the "order" log
					// after the launch call returns, whether or not it threw.
					mItemStore.sendLog("click", item);
					try {
						mHelper.launchPurchaseFlow(mActivity, productId, REQUEST_CODE, mPurchaseFinishedListener, Preference.getUserId(context));
					} catch (Exception e) {}
					mItemStore.sendLog("order", item);
				}
			});
		} catch (Exception e) {}
	}
	
	/**
	 * The host activity's onActivityResult must call this for the purchase flow to reach
	 * mPurchaseFinishedListener.
	 */
	void isPurchaseResult(final int requestCode, final int resultCode, final Intent data){
		try {
			Utils.connThread(new Runnable() {
				public void run() {
					try {
						mHelper.handleActivityResult(requestCode, resultCode, data);
					} catch (Exception e) {}
				}
			});
		} catch (Exception e) {}
	}
	
	/**
	 * Returns null if anything throws, including malformed input JSON.
	 */
	String editItems(Context context, String json){
		String ret = null;
		try{
			mItemStore.sendItems(context);
			ArrayList<ItemActive> entActiveItems = mItemStore.getActiveCategories(context);
			// Groups active entries by category key, then by item id: actives (A,p1), (A,p2),
			// (B,p3) give {A:{p1,p2}, B:{p3}}. When there are no active entries, nothing is
			// filtered out.
			HashMap<String, HashMap<String, ItemActive>> checkMap = new HashMap<String, HashMap<String, ItemActive>>();
			for(ItemActive active : entActiveItems){
				if(!checkMap.containsKey(active.key)){
					HashMap<String, ItemActive> items = new HashMap<String, ItemActive>();
					items.put(active.itemId, active);
					checkMap.put(active.key, items);
				} else {
					HashMap<String, ItemActive> items = checkMap.get(active.key);
					items.put(active.itemId, active);
					checkMap.put(active.key, items);
				}
			}
			
			JSONObject jsonTmp = new JSONObject(json);
			ArrayList<ItemCategory> itemCategories = ItemCategory.toEntities(jsonTmp.getJSONArray("categories"));
			
			HashMap<String, ItemCategory> removeCategories = new HashMap<String, ItemCategory>();
			HashMap<String, ItemPurchase> removeItems = new HashMap<String, ItemPurchase>();
			// Removals are only recorded here and applied afterwards with iterators, because
			// removing from a list inside its for-each loop throws
			// ConcurrentModificationException.
			for(ItemCategory category : itemCategories){
				if(!checkMap.isEmpty() && !checkMap.containsKey(category.categoryKey)){
					removeCategories.put(category.categoryKey, category);
					continue;
				}
				
				category.currentCount = getItemCount(context, category.categoryKey);
				for(ItemPurchase item : category.items){
					if(!checkMap.isEmpty() && !checkMap.get(category.categoryKey).containsKey(item.productId)){
						removeItems.put(item.productId, item);
						continue;
					}
					ItemPurchase tmp = getItemPurchase(context, item.productId);
					item.price = tmp.price;
					// For type "1" categories the category price comes from its items, so with
					// several items the last one's price wins.
					if(category._productType.equals("1")) category._price = tmp.price;
				}
			}
			
			Iterator<ItemCategory> it1 = itemCategories.iterator();
			while(it1.hasNext()){
				String categoryKey = it1.next().categoryKey;
				if(removeCategories.containsKey(categoryKey)) it1.remove();
			}
			
			int count = itemCategories.size();
			
			for (int i=0; i<count; i++){
				Iterator<ItemPurchase> it2 = itemCategories.get(i).items.iterator();
				while(it2.hasNext()){
					String itemKey = it2.next().productId;
					if(removeItems.containsKey(itemKey)) it2.remove();
				}
			}
			
			JSONArray jsonArray = ItemCategory.toJsons(itemCategories);
			JSONObject data = new JSONObject();
			data.put("categories", jsonArray);
			ret = data.toString();
		} catch (Exception e) {}
		return ret;
	}
	
	void dispose(){
		mHelper.dispose();
	}
	
	int getItemCount(Context context, String categoryKey){
		return mItemStore.getItemCount(context, categoryKey);
	}
	
	ItemPurchase getItemPurchase(Context context, String productId){
		return mItemStore.getItemPurchase(context, productId);
	}
	
	/**
	 * Adds item.itemCount to the category's count, then reports the new total as JSON with
	 * productType, productID, categoryKey and currentCount.
	 */
	private void updateItem(com.google.android.billing.Purchase purchase){
		Context context = mActivity.getApplicationContext();
		DB db = new DB(context);
		ItemPurchase item = db.findItemPurchaseByProductId(purchase.getSku());
		
		mItemStore.addItemCount(context, item.categoryKey, item.itemCount, true);
		mItemStore.sendLog("purchase", item);
		if(mOnAppCPurchaseListener != null){
			int cnt = mItemStore.getItemCount(context, item.categoryKey);
			try{
				JSONObject json = new JSONObject();
				json.put("productType", item.productType);
				json.put("productID", item.productId);
				json.put("categoryKey", item.categoryKey);
				json.put("currentCount", cnt);
				mOnAppCPurchaseListener.resultPurchase(true, json.toString());
			} catch (Exception e) {}
		}
		ItemStoreActivity.sActionFlg = false;
	}
	
	interface OnAppCPurchaseListener{
		public void onStarted(boolean flg);
		public void resultPurchase(boolean flg, String result);
	}
}
