/*
 * Static helpers that keep SDK settings as strings in a private SharedPreferences file and read
 * the app's version and manifest meta-data. Every persisted value goes through getPrefs and
 * setPrefs, so booleans and ints are stored as strings and are converted back by their getters.
 * The media key is the exception: it lives only in a static field in memory.
 */
package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public final class Preference {
	/**
	 * Set only through setMediaKey, and only with a non-empty value.
	 */
	private static String _MEDIA_KEY;

	private static final String PREFS_NAME_TOKEN = "token";
	private static final String PREFS_NAME_APP_VERSION = "app_version";
	private static final String PREFS_NAME_PUBLIC_KEY_STATE = "public_key_state";
	private static final String PREFS_NAME_GCM_STATUS = "gcm_status";
	private static final String PREFS_NAME_GCM_ACTIVITY = "gcm_activity";
	private static final String PREFS_NAME_GCM_ICON_ID = "gcm_icon";
	private static final String PREFS_NAME_INQUIRY_KEY = "inquiry_key";
	private static final String PREFS_NAME_USER_ID = "player_id";
	private static final String PREFS_NAME_PUSH_KEY = "notif_id";
	private static final String PREFS_NAME_PUSH_PARAM = "push_param";

	/**
	 * The package name is appended to this prefix, so each app gets its own preferences file.
	 */
	private static final String PREFS_NAME_FILE_ = "APPC_CPISDK_INF_X1_";

	static String getLocale(Context context) {
		return Locale.getDefault().toString();
	}


	/**
	 * Any non-empty stored value counts as true; setLicenseKey stores "ok" for true and "" for
	 * false.
	 */
	static boolean isLicenseKey(Context context) {
		String licenseFlg = getPrefs(context, PREFS_NAME_PUBLIC_KEY_STATE, "");
		if (!TextUtils.isEmpty(licenseFlg)) {
			return true;
		}
		return false;
	}

	/**
	 * licenseFlg must be non-null, because unboxing a null Boolean throws a NullPointerException.
	 */
	static void setLicenseKey(Context context, Boolean licenseFlg) {
		setPrefs(context, PREFS_NAME_PUBLIC_KEY_STATE,
				(licenseFlg ? "ok" : ""));
	}

	static String getToken(Context context) {
		return getPrefs(context, PREFS_NAME_TOKEN, "");
	}

	static void setToken(Context context, String token) {
		setPrefs(context, PREFS_NAME_TOKEN, token);
	}


	static String getAppVer(Context context) {
		// The version name is cached: when the stored value is empty it is read from the package
		// manager and saved, and an empty result is read again on the next call.
		String verName = getPrefs(context, PREFS_NAME_APP_VERSION, "");
		if(TextUtils.isEmpty(verName)) {
			verName = getAppVersionName(context);
			setAppVer(context, verName);
		}
		return verName;
	}
	
	static void setAppVer(Context context, String version) {
		setPrefs(context, PREFS_NAME_APP_VERSION, version);
	}


	static String getGCMStatus(Context context) {
		// Returns Const.GCM_STATUS_NOT_REGIST until a status has been stored.
		return getPrefs(context, PREFS_NAME_GCM_STATUS, Const.GCM_STATUS_NOT_REGIST);
	}

	static void setGCMStatus(Context context, String status) {
		// An empty status is ignored, so the previously stored status stays in place.
		if (!TextUtils.isEmpty(status)) {
			setPrefs(context, PREFS_NAME_GCM_STATUS, status);
		}
	}

	static String getGCMActivity(Context context) {
		return getPrefs(context, PREFS_NAME_GCM_ACTIVITY, null);
	}

	static void setGCMActivity(Context context, String activity) {
		if (!TextUtils.isEmpty(activity)) {
			Preference.setPrefs(context, PREFS_NAME_GCM_ACTIVITY, activity);
		}
	}

	static void setGCMIconId(Context context, int iconId) {
		Preference.setPrefs(context, PREFS_NAME_GCM_ICON_ID,
				String.valueOf(iconId));
	}

	static int getGCMIconId(Context context) {
		// Stored as a decimal string by setGCMIconId; when unset the default "0" parses to 0.
		return Integer.parseInt(getPrefs(context, PREFS_NAME_GCM_ICON_ID, "0"));
	}

	static String getInquiryKey(Context context) {
		return getPrefs(context, PREFS_NAME_INQUIRY_KEY, "");
	}

	static void setInquiryKey(Context context, String inquiryKey) {
		setPrefs(context, PREFS_NAME_INQUIRY_KEY, inquiryKey);
	}

	static String getUserId(Context context) {
		return getPrefs(context, PREFS_NAME_USER_ID, "");
	}

	static void setPushKey(Context context, String pushKey) {
		setPrefs(context, PREFS_NAME_PUSH_KEY, pushKey);
	}

	public static String getPushKey(Context context) {
		return getPrefs(context, PREFS_NAME_PUSH_KEY, "");
	}

	static String getPushParam(Context context) {
		return getPrefs(context, PREFS_NAME_PUSH_PARAM, "");
	}

	static void setPushParam(Context context, String param) {
		setPrefs(context, PREFS_NAME_PUSH_PARAM, param);
	}

	static void clearPushParam(Context context) {
		// Stores "" rather than removing the key; getPushParam returns "" in both cases.
		setPrefs(context, PREFS_NAME_PUSH_PARAM, "");
	}

	// ==========================================================================
	// Utils
	// ==========================================================================

	static String getAppVersionName(Context context) {
		// Returns "" when the package lookup throws NameNotFoundException.
		String appVer = "";
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			appVer = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVer;
	}

	/**
	 * @param context
	 * @return media key, or null if not set
	 */
	static String getMediaKey(Context context) {
		// Returns null and logs an error while no non-empty key has been set.
		if(!TextUtils.isEmpty(Preference._MEDIA_KEY)){
			return Preference._MEDIA_KEY;
		}
		Log.e("appc", "empty mediaKey");
		return null;
	}

	static void setMediaKey(Context context, String mediaKey) {
		if (!TextUtils.isEmpty(mediaKey)) {
			Preference._MEDIA_KEY = mediaKey;
		}
	}

	static String loadManifestMetaData(Context context, String key,
			String defaultValue) {
		String value = null;
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle metadata = info.metaData;
			// A missing key returns null here, and a null metaData bundle throws an exception that
			// is caught, so both cases fall back to defaultValue.
			value = metadata.getString(key);
		} catch (Exception e) {
		}
		return (value != null) ? value : defaultValue;
	}

	static int loadManifestMetaData(Context context, String key,
			int defaultValue) {
		Integer value = null;
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle metadata = info.metaData;
			value = metadata.getInt(key);
		} catch (Exception e) {
		}
		// getInt returns 0 for a missing key, so 0 counts as unset; a stored 0 also yields
		// defaultValue.
		return (value != null && value != 0) ? value : defaultValue;
	}

	/**
	 * SDK用のファイルに保存
	 */

	@SuppressLint("WorldReadableFiles")
	private static String getPrefs(Context context, String key,
			String defaultValue) {
		String value = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(
					PREFS_NAME_FILE_ + context.getPackageName(),
					Context.MODE_PRIVATE);

			// A missing key and any exception both end up returning defaultValue; the exception is
			// only logged.
			value = prefs.getString(key, null);
			Log.d("appc", "get prefsName:" + key);
		} catch (Exception ex) {
			Log.d("appc", ex.toString());
		}
		return (value != null) ? value : defaultValue;
	}

	@SuppressLint("WorldReadableFiles")
	private static synchronized void setPrefs(Context context, String key,
			String value) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(
					PREFS_NAME_FILE_ + context.getPackageName(),
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
			Log.d("appc", "set prefsName:" + key);
		} catch (Exception ex) {
			Log.d("appc", ex.toString());
		}
	}

}
