/*
 * Checks AppC.ItemStore_2 counts locally and against the VendorServer that SdkTest provides. The
 * tests cover set, add and get; getItem for absent keys; sendItems reaching user().items; counts
 * coming back from the server after removeItems and a restart; and counts staying unsent while the
 * server refuses the token.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ItemStoreTest extends SdkTest {

	@Test
	public void countsAgreeAndReachTheServer() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		AppC.ITEM_STORE store = AppC.ItemStore_2;
		assertEquals(5, store.setItemCount("coin", 5));
		// 5 plus 3 gives 8; gem is absent, reads 0, and so becomes 1.
		assertEquals(8, store.addItemCount("coin", 3));
		assertEquals(1, store.addItemCount("gem", 1));
		assertEquals(8, store.getItemCount("coin"));
		assertEquals(0, store.getItemCount("absent"));
		assertEquals("coin", store.getItem("coin").getKey());
		assertEquals(8, store.getItem("coin").getCount());
		// An absent key gives an Item whose key is "", not null.
		assertEquals("", store.getItem("absent").getKey());
		ArrayList<AppC.ITEM_STORE.Item> items = store.getItems();
		assertEquals(2, items.size());
		store.sendItems();
		assertEquals(8, user().items.get("coin").getInt("count"));
		assertEquals(1, user().items.get("gem").getInt("count"));
	}

	@Test
	public void countsComeBackFromTheServerAfterRemoveItems() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		AppC.ItemStore_2.setItemCount("coin", 42);
		AppC.ItemStore_2.sendItems();
		AppC.ItemStore_2.removeItems();
		assertEquals(0, AppC.ItemStore_2.getItems().size());
		finishSdk();
		// removeItems cleared the local rows, so on restart init finds no coin row and creates one
		// from the server's 42.
		assertTrue(start(AppC.API.ITEM_STORE));
		assertEquals(42, AppC.ItemStore_2.getItemCount("coin"));
	}

	@Test
	public void aRefusedSendLeavesTheCountUnsent() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		String token = Preference.getToken(context);
		// With a token the server refuses, Http.put throws and the row stays "0"; after the real
		// token is restored, the same row is sent and marked "1".
		Preference.setToken(context, "not-a-user");
		AppC.ItemStore_2.setItemCount("coin", 7);
		AppC.ItemStore_2.sendItems();
		assertEquals("0", new DB(context).findItemInfoByKey("coin").sendStatus);
		Preference.setToken(context, token);
		AppC.ItemStore_2.sendItems();
		assertEquals("1", new DB(context).findItemInfoByKey("coin").sendStatus);
		assertEquals(7, user().items.get("coin").getInt("count"));
	}
}
