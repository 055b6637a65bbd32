package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecoverTest extends SdkTest {

	private <T extends Activity> T form(Class<T> type) {
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aRestoredDeviceGetsTheOtherUsersDataAndCounts() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		AppC.DataStore_2.put("name", "Ann");
		AppC.ItemStore_2.setItemCount("coin", 9);
		AppC.Recover.openGenerate();
		String generate = shadowOf(webView(form(RecoverGenerateActivity.class))).getLastLoadedUrl();
		assertEquals(Const.WEB_RECOVER_GENERATE + "?token=" + Preference.getToken(context), generate);
		Matcher code = Pattern.compile("id=\"code\">(\\w+)<").matcher(fetch(generate));
		assertTrue(code.find());
		AppC.DataStore_2.sends();
		AppC.ItemStore_2.sendItems();
		AppC.DataStore_2.removes();
		AppC.ItemStore_2.removeItems();
		finishSdk();

		Preference.setToken(context, "");
		assertTrue(start(AppC.API.ITEM_STORE));
		AppC.Recover.openRestore();
		String restore = shadowOf(webView(form(RecoverRestoreActivity.class))).getLastLoadedUrl();
		assertTrue(fetch(restore + "&code=" + code.group(1)).contains("Restored"));
		AppC.Recover.confirmRestored();
		await(() -> host.restored != null);
		assertTrue(host.restored);
		assertEquals("Ann", AppC.DataStore_2.get("name"));
		assertEquals(9, AppC.ItemStore_2.getItemCount("coin"));
	}

	@Test
	public void closingEachFormReportsIt() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		AppC.Recover.openGenerate();
		RecoverGenerateActivity generate = form(RecoverGenerateActivity.class);
		assertTrue(shadowOf(webView(generate)).getWebViewClient().shouldOverrideUrlLoading(webView(generate), "appcsdk://close"));
		AppC.Recover.openRestore();
		RecoverRestoreActivity restore = form(RecoverRestoreActivity.class);
		restore.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, host.closedGenerate);
		assertEquals(1, host.closedRestore);
		assertTrue(generate.isFinishing() && restore.isFinishing());
	}

	@Test
	public void confirmRestoredReportsNothingWhenNotRestored() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		AppC.Recover.confirmRestored();
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(host.restored);
	}
}
