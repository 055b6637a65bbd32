package net.dravivan.sdk;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

/**
 * Push registration: GCM gives the device a registration id, which is sent to the server. The
 * listener that register hands in hears the result once the server has the device.
 */
final class Push {

	static AppC.Status sStatus = AppC.Status.NONE;

	private static AppC.OnInitListener sOnInitListener;

	void register(Context context, String pushKey, AppC.OnInitListener onInitListener) {
		sStatus = AppC.Status.LOADING;
		sOnInitListener = onInitListener;
		GCMRegistrar.register(context, pushKey);
	}

	void unregister(Context context) {
		GCMRegistrar.unregister(context);
	}

	/**
	 * Called by PushService once GCM has registered the device.
	 */
	void registerDevice(Context context, String regId) {
		try {
			sendDevice(regId, Const.GCM_STATUS_REGIST);
			GCMRegistrar.setRegisteredOnServer(context, true);
			Preference.setGCMStatus(context, Const.GCM_STATUS_REGIST);
			sStatus = AppC.Status.SUCCESS;
		} catch (Exception e) {
			sStatus = AppC.Status.FAILURE;
		}
		if (sOnInitListener != null) {
			sOnInitListener.onStarted(sStatus);
		}
	}

	/**
	 * Called by PushService once GCM has unregistered the device.
	 */
	void unregisterDevice(Context context, String regId) {
		try {
			sendDevice(regId, Const.GCM_STATUS_NOT_REGIST);
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (Exception ignore) {
		}
	}

	private void sendDevice(String regId, String status) throws Exception {
		JSONObject req = new JSONObject();
		req.put("deviceToken", regId);
		req.put("status", status);
		Http.put(Const.API_PUSH_DEVICE, req);
	}
}
