package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest extends SdkTest {

	@Test
	public void startsWithTheServersInquiryKey() throws Exception {
		assertTrue(start(AppC.API.DATA_STORE));
		assertEquals(server.users.get(Preference.getToken(context)).inquiryKey, AppC.getInquiryKey());
	}

	@Test
	public void anUnknownMediaKeyFails() throws Exception {
		host.started = null;
		appC = new AppC(host).on(AppC.API.DATA_STORE).setMediaKey("unknown").start();
		await(() -> host.started != null);
		assertFalse(host.started);
	}

	@Test
	public void anEmptyMediaKeyFails() throws Exception {
		Field mediaKey = Preference.class.getDeclaredField("_MEDIA_KEY");
		mediaKey.setAccessible(true);
		mediaKey.set(null, null);
		appC = new AppC(host).on(AppC.API.DATA_STORE).setMediaKey("").start();
		await(() -> host.started != null);
		assertFalse(host.started);
	}

	@Test
	public void startsAgainAfterFinish() throws Exception {
		assertTrue(start(AppC.API.ITEM_STORE));
		String token = Preference.getToken(context);
		finishSdk();
		assertTrue(start(AppC.API.ITEM_STORE));
		assertEquals(token, Preference.getToken(context));
	}
}
