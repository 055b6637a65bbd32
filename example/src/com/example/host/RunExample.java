/*
 * Starts VendorServer and points the SDK's api and web addresses at it through system properties,
 * then builds MainActivity. It polls the main looper until the status shows "started:". During
 * that wait, the first service that the app starts is taken as the GCM registration request, and
 * PushService is answered with a REGISTRATION intent carrying a registration id. It then clicks
 * every button, prints the class of the activity each click started, prints the status text, tears
 * the activity down and stops the server.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dravivan.sdk.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import stubserver.VendorServer;

/**
 * Launches MainActivity under Robolectric with the stub server up, plays GCM's answer to the push
 * registration, presses each button and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		VendorServer server = new VendorServer(0, "stubs/media.json");
		// Both properties are set before setup() runs MainActivity.onCreate, which is where the
		// SDK is started.
		System.setProperty("appc.api", server.url() + "/sdk");
		System.setProperty("appc.web", server.url());

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowApplication app = shadowOf(activity.getApplication());
		Intent register = null;
		// Child 0 of the content view is the LinearLayout from onCreate, and its child 0 is the
		// status TextView, which was added first.
		TextView status = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The loop ends at the "started:" line or after 400 rounds; the 50 ms sleeps add up to
		// about 20 s.
		for (int i = 0; i < 400 && !status.getText().toString().contains("started:"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The assignment inside the condition keeps the first started service, so the
			// registration is answered only once.
			if (register == null && (register = app.getNextStartedService()) != null) {
				System.out.println("GCM asked to register sender " + register.getStringExtra("sender") + "; answering");
				Robolectric.buildService(PushService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
						.putExtra("registration_id", "example-device")).create().startCommand(0, 1);
			}
			Thread.sleep(50);
		}
		ViewGroup layout = (ViewGroup) status.getParent();
		// Index 1 skips the status view, so only the three buttons are clicked.
		for (int i = 1; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).performClick();
			System.out.println("button '" + ((TextView) layout.getChildAt(i)).getText() + "' opened "
					+ shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
		}
		System.out.println("MainActivity shows:\n" + status.getText());
		// destroy() runs MainActivity.onDestroy, which finishes the SDK before the server is
		// stopped.
		controller.pause().stop().destroy();
		server.stop();
	}
}
