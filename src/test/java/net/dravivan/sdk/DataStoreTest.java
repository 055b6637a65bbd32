/*
 * Checks AppC.DataStore_2 against the VendorServer that SdkTest provides. The tests cover put and
 * get with a key-length limit, data coming back from the server after local removes, the
 * higher-ver merge on start, and a row staying unsent while the server refuses the token. Each
 * test starts the SDK with DATA_STORE and reads the server side through user().
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class DataStoreTest extends SdkTest {

	@Test
	public void putsGetsAndRefusesALongKey() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		assertTrue(AppC.DataStore_2.put("name", "Ann"));
		assertTrue(AppC.DataStore_2.put("level", "3"));
		// new char[101] holds 101 '\0' chars, and replace turns them into a 101-char key, which
		// put refuses.
		assertFalse(AppC.DataStore_2.put(new String(new char[101]).replace('\0', 'k'), "v"));
		assertEquals("Ann", AppC.DataStore_2.get("name"));
		assertEquals("3", AppC.DataStore_2.get("level"));
		// A missing key reads as "", not null.
		assertEquals("", AppC.DataStore_2.get("absent"));
	}

	@Test
	public void dataComesBackFromTheServerAfterRemoves() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		AppC.DataStore_2.put("name", "Ann");
		AppC.DataStore_2.sends();
		// Waits until the server holds the value, then clears it locally, so the restart can only
		// get it back from the server.
		await(() -> user().datas.containsKey("name"));
		AppC.DataStore_2.removes();
		assertEquals("", AppC.DataStore_2.get("name"));
		finishSdk();
		assertTrue(start(AppC.API.DATA_STORE));
		assertEquals("Ann", AppC.DataStore_2.get("name"));
	}

	@Test
	public void theHigherVerWinsOnStart() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		AppC.DataStore_2.put("mine", "a");
		AppC.DataStore_2.put("mine", "b");
		AppC.DataStore_2.put("theirs", "a");
		AppC.DataStore_2.sends();
		// Locally mine is at ver 2 (1, then 1 + 1) and theirs at ver 1. On restart, the server's
		// ver 1 is not above 2, so "b" stays, while its ver 5 is above 1, so "new" wins.
		user().datas.put("mine", new JSONObject().put("key", "mine").put("value", "old").put("ver", 1));
		user().datas.put("theirs", new JSONObject().put("key", "theirs").put("value", "new").put("ver", 5));
		finishSdk();
		assertTrue(start(AppC.API.DATA_STORE));
		assertEquals("b", AppC.DataStore_2.get("mine"));
		assertEquals("new", AppC.DataStore_2.get("theirs"));
	}

	@Test
	public void aRefusedSendLeavesTheRowUnsent() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		String token = Preference.getToken(context);
		// Http sends this token and the server refuses it, so put throws and the row stays at
		// state 0 until the real token is back.
		Preference.setToken(context, "not-a-user");
		AppC.DataStore_2.put("name", "Ann");
		AppC.DataStore_2.sends();
		assertEquals(0, new DB(context).findDataByKey("name").state);
		Preference.setToken(context, token);
		AppC.DataStore_2.sends();
		assertEquals(1, new DB(context).findDataByKey("name").state);
		assertEquals("Ann", user().datas.get("name").getString("value"));
	}

}
