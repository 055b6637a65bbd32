package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends SdkTest {

	private static final int ICON = android.R.drawable.sym_def_app_icon;

	/** Plays GCM: delivers an intent to PushService. */
	private static void gcm(Intent intent) {
		Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
	}

	private void startRegistered() throws Exception {
		appC = new AppC(host).setMediaKey(server.mediaKey()).on(AppC.API.PUSH, Host.class, ICON).start();
		await(() -> shadowOf(host.getApplication()).peekNextStartedService() != null);
		Intent register = shadowOf(host.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(Preference.getPushKey(context), register.getStringExtra("sender"));
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"));
		await(() -> host.started != null);
	}

	@Test
	public void registersTheDeviceOnStart() throws Exception {
		startRegistered();
		assertTrue(host.started);
		assertTrue(AppC.Push_2.isRegist());
		assertTrue(user().devices.contains("device-1"));
	}

	@Test
	public void aMessagePostsANotificationAndKeepsItsParam() throws Exception {
		startRegistered();
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Title%title%Text")
				.putExtra("opt", "1,0,1").putExtra("u", "a%3Db"));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification.defaults);
		assertEquals(Host.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("a=b", AppC.Push_2.getParam());
		assertEquals("", AppC.Push_2.getParam());
	}

	@Test
	public void aMessageWithoutAStoredActivityOpensMainActivity() throws Exception {
		Preference.setGCMIconId(context, ICON);
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Title%title%Text"));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aMessageWithoutATitlePostsNothing() throws Exception {
		appC = new AppC(host).on(AppC.API.PUSH, Host.class, ICON);
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Text").putExtra("u", "a"));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> !Preference.getPushParam(context).isEmpty());
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void unregistRemovesTheDevice() throws Exception {
		startRegistered();
		AppC.Push_2.unregist();
		assertFalse(AppC.Push_2.isRegist());
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(host.getApplication()).getNextStartedService().getAction());
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "device-1"));
		await(() -> user().devices.isEmpty());
	}
}
