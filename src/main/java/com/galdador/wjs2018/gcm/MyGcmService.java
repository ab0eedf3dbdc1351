/*
 * Turns each message Bundle handed over by MyGcmReceiver into a local notification that opens
 * RaceDrawerActivity. onCreate adds the service to the receiver's static callback list and
 * onDestroy removes it, so messages reach the service only between those two calls. Messages that
 * arrive while no callback is listed wait in the receiver's retry loop. The service cannot be
 * bound.
 */
package com.galdador.wjs2018.gcm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galdador.wjs2018.R;
import com.galdador.wjs2018.RaceDrawerActivity;
import com.galdador.wjs2018.gcm.receiver.MyGcmReceiver;

public class MyGcmService extends Service implements MyGcmReceiver.C2DMCallBack {
	private static final String TAG = "MyGcmService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "startCommand");
		// The flags are passed on as START_FLAG_REDELIVERY instead of the flags given.
		return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		MyGcmReceiver.add_C2DM_EventListener(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "onStart");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// The receiver's list is static, so without this removal it would go on delivering to a
		// destroyed service.
		MyGcmReceiver.remove_C2DM_EventListener(this);
	}

	@Override
	public void onMessage(Bundle bundle) {
		// Uses the same launcher intent and fixed id 0 as the Firebase path, so a GCM notification
		// and a Firebase notification replace each other.
		Intent intent = new Intent(this, RaceDrawerActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The text comes from the "message" extra; if it is missing, the notification has no text.
		sendLocalNotification(this,
				0, R.drawable.icon_notify, this.getString(R.string.app_name), bundle.getString("message"), "", true,
				PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
	}

	public void sendLocalNotification(Context context, int id, int icon, String title, String text, String extraInfo, boolean canCancel, PendingIntent intent) {
		MyGCMManager.sendLocalNotification(context, id, icon, title, text, extraInfo, canCancel, intent);
	}

}
