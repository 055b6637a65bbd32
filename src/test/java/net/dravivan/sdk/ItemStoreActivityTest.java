/*
 * Drives ItemStoreActivity through SdkTest's host activity and VendorServer. openStore starts the
 * SDK with ITEM_STORE, asks the host to open the store, and builds the activity from the intent
 * the host started. The tests cover the page URL, refusal to open while loading, the three close
 * routes, editItems filtering, paid, unpaid and unlicensed orders through IabHelper, and the reset
 * link. host records the callbacks it hears, such as closedStore and reset, and user() gives the
 * server's view.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.android.billing.IabHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ItemStoreActivityTest extends SdkTest {

	private ItemStoreActivity openStore() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		AppC.ItemStore_2.openItemStore();
		// getNextStartedActivity takes the intent the host started; it is null when nothing was
		// started, which the loading test checks.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(ItemStoreActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ItemStoreActivity.class, intent).setup().get();
	}

	private static String lastUrl(ItemStoreActivity store) {
		return shadowOf(webView(store)).getLastLoadedUrl();
	}

	@Test
	public void opensTheStorePageWithTokenAndInquiryKey() throws Exception {
		ItemStoreActivity store = openStore();
		// The URL must begin with the page, the token and the inquiry key, followed by "&", so
		// further parameters follow.
		assertTrue(lastUrl(store).startsWith(Const.WEB_ITEM_STORE + "?token=" + Preference.getToken(context)
				+ "&inquiry_key=" + AppC.getInquiryKey() + "&"));
	}

	@Test
	public void doesNotOpenWhileTheStoreLoads() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		// Forcing the static status back to LOADING after start makes openItemStore start nothing.
		ItemStore.sStatus = AppC.Status.LOADING;
		AppC.ItemStore_2.openItemStore();
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void closeTheLinkAndTheBackKeyReportTheClosedView() throws Exception {
		ItemStoreActivity store = openStore();
		// close(), the close link and the back key each report once, giving 3; the link handler
		// returns true so the WebView does not load it.
		store.close();
		assertTrue(shadowOf(webView(store)).getWebViewClient().shouldOverrideUrlLoading(webView(store), "appcsdk://close"));
		store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, host.closedStore);
		assertTrue(store.isFinishing());
	}

	@Test
	public void editItemsListsTheActiveItemsWithPricesAndCounts() throws Exception {
		ItemStoreActivity store = openStore();
		// The count set here is expected as currentCount of the first category in the editItems
		// result.
		AppC.ItemStore_2.setItemCount("coin", 5);
		String page = "{\"categories\":[{\"categoryKey\":\"coin\",\"productType\":\"0\",\"items\":["
				+ "{\"productID\":\"coin_100\",\"productType\":\"0\",\"price\":\"?\"},{\"productID\":\"coin_500\",\"productType\":\"0\",\"price\":\"?\"}]},"
				+ "{\"categoryKey\":\"noads\",\"productType\":\"1\",\"items\":[{\"productID\":\"noads\",\"productType\":\"1\",\"price\":\"?\"}]}]}";

		JSONArray all = new JSONObject(store.editItems(page)).getJSONArray("categories");
		assertEquals(2, all.length());
		assertEquals(5, all.getJSONObject(0).getInt("currentCount"));
		// The "?" prices of the page come back replaced, for products and for the category alike.
		assertEquals("480", all.getJSONObject(0).getJSONArray("items").getJSONObject(1).getString("price"));
		assertEquals("240", all.getJSONObject(1).getString("price"));

		// After coin_100 is made active, only its category and that one product remain: 2
		// categories become 1, and 2 products become 1.
		AppC.ItemStore_2.setActiveItems("coin", "coin_100");
		JSONArray active = new JSONObject(store.editItems(page)).getJSONArray("categories");
		assertEquals(1, active.length());
		assertEquals(1, active.getJSONObject(0).getJSONArray("items").length());
		assertEquals("120", active.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("price"));
	}

	@Test
	public void aPaidOrderAddsTheCountSendsTheLogsAndAnswersThePage() throws Exception {
		ItemStoreActivity store = openStore();
		Preference.setLicenseKey(context, true);
		IabHelper.answerPaid(true);
		store.orderItem("{\"productID\":\"coin_100\"}");
		// The logs are sent on background threads, so the test waits for three of them on the
		// server and for the page's javascript: answer.
		await(() -> user().logs.size() == 3 && lastUrl(store).startsWith("javascript:"));
		assertEquals(100, AppC.ItemStore_2.getItemCount("coin"));
		assertTrue(lastUrl(store).contains("\"currentCount\":100"));
		// Of the three logs, the one of type "purchase" must name the ordered product.
		JSONObject log = user().logs.stream().filter(l -> l.optString("type").equals("purchase")).findFirst().get();
		assertEquals("coin_100", log.getString("productID"));
	}

	@Test
	public void anUnpaidOrderBuysNothingAndTheStoreClosesAgain() throws Exception {
		ItemStoreActivity store = openStore();
		Preference.setLicenseKey(context, true);
		store.orderItem("{\"productID\":\"coin_100\"}");
		// sActionFlg turning false marks the order as finished; a single close then counts as 1,
		// and no coins are added.
		await(() -> !ItemStoreActivity.sActionFlg);
		store.close();
		assertEquals(1, host.closedStore);
		assertEquals(0, AppC.ItemStore_2.getItemCount("coin"));
	}

	@Test
	public void withoutTheLicenceNothingIsBought() throws Exception {
		ItemStoreActivity store = openStore();
		IabHelper.answerPaid(true);
		store.orderItem("{\"productID\":\"coin_100\"}");
		assertEquals(0, AppC.ItemStore_2.getItemCount("coin"));
		assertTrue(user().logs.isEmpty());
	}

	@Test
	public void theResetLinkResetsToTheToken() throws Exception {
		ItemStoreActivity store = openStore();
		// A second user is registered on the server; the reset link carrying its token must report
		// reset true, store that token and close the store once.
		server.users.put("other-user", new stubserver.VendorServer.User());
		shadowOf(webView(store)).getWebViewClient().shouldOverrideUrlLoading(webView(store), "appcsdk://reset?token=other-user");
		await(() -> host.reset != null);
		assertTrue(host.reset);
		assertEquals("other-user", Preference.getToken(context));
		assertEquals(1, host.closedStore);
	}
}
