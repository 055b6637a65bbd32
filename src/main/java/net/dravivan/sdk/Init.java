/*
 * Makes the SDK launch call. When a media key is stored, it sends app, device and SDK details to
 * the init API in a Runnable passed to Utils.connThread, saves the returned token and inquiry key,
 * and reports through the OnInitListener. A success is remembered in sStatus, so later calls
 * answer SUCCESS without a request until AppC resets it.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

final class Init {

	private static final Object _LOCK = new Object();

	/**
	 * Set only after a complete successful response; AppC.clear and AppC.finish return it to NONE.
	 */
	static AppC.Status sStatus = AppC.Status.NONE;

	void exec(final Context context, final AppC.OnInitListener onInitListener) {

		synchronized (_LOCK) {

			// An earlier success is answered at once, without a request.
			if (AppC.Status.SUCCESS == sStatus) {
				onInitListener.onStarted(sStatus);
				return;
			}

			final String mediaKey = Preference.getMediaKey(context);
			// Without a stored media key the call fails at once, before any request is made.
			if (TextUtils.isEmpty(mediaKey)) {
				onInitListener.onStarted(AppC.Status.FAILURE);
				return;
			}

			Utils.connThread(new Runnable() {
				public void run() {

					try {
						boolean versionChangeFlg = false;
						JSONObject req = new JSONObject();
						req.put("mediaKey", mediaKey);
						req.put("package", context.getPackageName());
						req.put("os", Const.PLATFORM);
						req.put("osVer", Build.VERSION.RELEASE);
						req.put("sdkVer", Const.SDK_VERSION);
						String appVer = "";
						// If the package can't be found, appVer stays empty, and that empty value
						// is what gets compared with the stored version.
						try {
							appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException ignore) {
						}
						req.put("appVer", appVer);
						req.put("userID", Preference.getUserId(context));
						req.put("inquiryKey", Preference.getInquiryKey(context));
						req.put("device", Build.MODEL);
						req.put("mode", "product");
						req.put("locale", Locale.getDefault().getLanguage());

						JSONObject res = null;
						try {
							res = Http.put(Const.API_INIT, req);
						} catch (Exception ignore) {
							res = null;
						}
						// A thrown exception and a null response both count as FAILURE; sStatus
						// stays NONE, so the next exec tries again.
						if (res == null) {
							onInitListener.onStarted(AppC.Status.FAILURE);
							return;
						}

						// Any result other than "success" fails. A missing token, inquiryKey or
						// pushKey field throws into the outer catch and reports FAILURE, though
						// fields read before it may already be saved.
						String result = res.getString("result");
						if (!"success".equals(result)) {
							onInitListener.onStarted(AppC.Status.FAILURE);
							return;
						}

						// ユーザ設定ファイルへの格納
						Preference.setToken(context, res.getString("token"));
						Preference.setInquiryKey(context, res.getString("inquiryKey"));
						String localAppVersion = Preference.getAppVer(context);
						// A first run, with no stored version, counts as a change; so does a
						// stored 1.0 against a current 1.1.
						if (localAppVersion == null || !appVer.equals(localAppVersion)) {
							versionChangeFlg = true;
						}
						// アプリバージョンがかわっている場合以下へはいる
						if (versionChangeFlg) {
							Preference.setAppVer(context, appVer);
						}
						String pushKey = res.getString("pushKey");
						if (!TextUtils.isEmpty(pushKey)) {
							String localPushAPIKey = Preference.getPushKey(context);
							// A first key, a different key, or an unchanged key after a version
							// change stores the key and marks push as not registered, so
							// PUSH.start registers again instead of returning early.
							if (localPushAPIKey == null 
									|| !pushKey.equals(localPushAPIKey) 
									|| versionChangeFlg) {
								Preference.setPushKey(context, pushKey);
								Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
							}
						}
						sStatus = AppC.Status.SUCCESS;
						onInitListener.onStarted(AppC.Status.SUCCESS);

					} catch (Exception e) {
						onInitListener.onStarted(AppC.Status.FAILURE);
					}

				}
			});
		}
	}

}
