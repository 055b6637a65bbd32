/*
 * Receives GCM callbacks and turns each incoming message into a status-bar notification.
 * Registration and unregistration are handed to Push, the latter only when GCMRegistrar records
 * the device as registered on the server. A message's "message", "opt" and "u" extras feed
 * startNotification, which resolves a target activity and icon and stores the URL. It then splits
 * the title from the text, picks sound, vibration and lights, and posts under one fixed id, so
 * each new notification replaces the previous one.
 */
package net.dravivan.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public final class PushService extends GCMBaseIntentService {

	private static final int PENDING_INTENT_REQUEST_CODE = 5475;
	private static final int NOTIFICATION_ID = 3358;
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Push push = new Push();
		push.registerDevice(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			Push push = new Push();
			push.unregisterDevice(context, registrationId);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String message = bundle.getString("message");
		String opt = bundle.getString("opt");
		String url = bundle.getString("u");

		startNotification(context, message, opt, url);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {}

	@Override
	public void onError(Context context, String errorId) {}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * The activity comes from the stored GCM activity name, else the package's MainActivity; the
	 * icon comes from the stored id, else ic_launcher, else app_icon. Any lookup exception, or a
	 * missing activity or icon, logs an error and posts nothing.
	 */
	private void startNotification(Context context, String json, String opt, String url){
		int iconId = 0;
		Class<?> gcmActivity = null;
		try{
			String activityName = Preference.getGCMActivity(context);
			if(!TextUtils.isEmpty(activityName)) gcmActivity = Class.forName(activityName);
			if(gcmActivity == null) gcmActivity = Class.forName(context.getPackageName() + ".MainActivity");
			iconId = Preference.getGCMIconId(context);
			if(iconId == 0) iconId = cnvIconId(context, "ic_launcher");
			if(iconId == 0) iconId = cnvIconId(context, "app_icon");
		} catch (Exception e) {
			gcmActivity = null;
			iconId = 0;
		}
		
		if(gcmActivity == null || iconId == 0){
			Log.e("appC", "GCM not found activity or icon");
			return;
		}

		Intent intent = new Intent(this, gcmActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The URL travels through Preference, not through the intent, which carries no extras.
		Preference.setPushParam(context, url);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// the message carries title and text separated by "%title%"
		String title = null;
		String message = null;
		// Exactly two parts are needed: "Sale%title%Half off" gives title "Sale" and text "Half
		// off", while "Sale%title%" splits to one part because split drops trailing empty strings,
		// so nothing is shown.
		String[] datas = (TextUtils.isEmpty(json))?null:json.split("%title%");
		
		if(datas == null || datas.length != 2) return;
		title = datas[0];
		message = datas[1];
		
		// opt is "sound,vibrate,lights" with "1" enabling each; otherwise all defaults
		int code = 0;
		String[] opts = (TextUtils.isEmpty(opt))?null:opt.split(",");
		// A missing or malformed opt gives -1, which is Notification.DEFAULT_ALL; "1,0,1" gives
		// DEFAULT_SOUND | DEFAULT_LIGHTS.
		if(opts == null || opts.length != 3){
			code = -1;
		} else {
			if(opts[0].equals("1")) code |= Notification.DEFAULT_SOUND;
			if(opts[1].equals("1")) code |= Notification.DEFAULT_VIBRATE;
			if(opts[2].equals("1")) code |= Notification.DEFAULT_LIGHTS;
		}
		
        Notification notification = new NotificationCompat.Builder(this)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(contentIntent)
        .setSmallIcon(iconId)
        .setTicker(title)
        .setContentTitle(title)
        .setContentText(message)
        .setDefaults(code)
        .setAutoCancel(true)
        .build();
        
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Looks the name up as a drawable, then as a mipmap; 0 means neither was found.
	 */
	static int cnvIconId(Context context, String iconName){
		int id = 0;
		try{
			id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		} catch (Exception e) {}
		
		if(id != 0) return id;
		
		try{
			id = context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
		} catch (Exception e) {}
		
		return id;
	}
}
