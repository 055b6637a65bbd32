package net.dravivan.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.billing.IabHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.VendorServer;

/**
 * Shared by the tests: the stub server, a host Activity that hears every listener, and a start and
 * finish of the SDK around each test (the SDK's static state outlives Robolectric's reset).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

	static VendorServer server;

	public static class Host extends Activity implements AppC.OnStartedListener, AppC.OnItemStoreViewListener,
			AppC.OnRecoverViewListener, AppC.OnRecoverListener {
		Boolean started, restored, reset;
		int closedStore, closedGenerate, closedRestore;

		public void onStarted(boolean isStarted) { started = isStarted; }
		public void onRestored(boolean isSuccess) { restored = isSuccess; }
		public void onReset(boolean isSuccess) { reset = isSuccess; }
		public void onClosedView() { closedStore++; }
		public void onClosedGenerateView() { closedGenerate++; }
		public void onClosedRestoreView() { closedRestore++; }
	}

	Host host;
	AppC appC;
	Context context;

	@Before
	public void setUpSdk() throws Exception {
		if (server == null) {
			server = new VendorServer(0, "stubs/media.json");
			System.setProperty("appc.api", server.url() + "/sdk");
			System.setProperty("appc.web", server.url());
		}
		host = Robolectric.buildActivity(Host.class).setup().get();
		context = host.getApplicationContext();
	}

	@After
	public void finishSdk() throws Exception {
		ItemStoreActivity.sActionFlg = false;
		IabHelper.answerPaid(false);
		if (appC != null) {
			appC.finish();
			Field apis = AppC.class.getDeclaredField("sAPIs");
			apis.setAccessible(true);
			await(() -> readStatic(apis) == null);
		}
	}

	private static Object readStatic(Field field) {
		try {
			return field.get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for 20 seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Starts the SDK with the stub server's media key and waits for onStarted. */
	boolean start(AppC.API... apis) throws Exception {
		host.started = null;
		appC = new AppC(host).setMediaKey(server.mediaKey());
		for (AppC.API api : apis) {
			appC.on(api);
		}
		appC.start();
		await(() -> host.started != null);
		return host.started;
	}

	/** The WebView that an SDK screen shows. */
	static WebView webView(Activity activity) {
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (WebView) (view instanceof WebView ? view : ((ViewGroup) view).getChildAt(0));
	}

	VendorServer.User user() {
		return server.users.get(Preference.getToken(context));
	}
}
