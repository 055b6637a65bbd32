package net.dravivan.sdk;

import android.os.Handler;
import android.os.Looper;

final class Utils {

	/**
	 * Runs the task on a new background thread, where the server is called.
	 */
	static void connThread(Runnable runnable) {
		new Thread(runnable).start();
	}

	/**
	 * Runs the task on the main thread.
	 */
	static void uiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
