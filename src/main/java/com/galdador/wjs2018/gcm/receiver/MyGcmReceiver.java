/*
 * Forwards each GCM message bundle to the first callback in a static list that all receiver
 * instances share. Send-error and deleted events are only logged. When no callback is registered
 * yet, the bundle is kept and checked again every second until one appears.
 */
package com.galdador.wjs2018.gcm.receiver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class MyGcmReceiver extends AbstractGcmReceiver {
	private static final String TAG = "MyGcmReceiver";

	private static final ArrayList<C2DMCallBack> mListeners = new ArrayList<MyGcmReceiver.C2DMCallBack>();
	private Handler mHandler = new Handler();

	@Override
	protected void onSendError(Context context, Bundle extras) {
		Log.d(TAG, "==>onSendError: " + extras);
		
		Log.d(TAG, "<==onSendError");
	}

	@Override
	protected void onDeleted(Context context, Bundle extras) {
		Log.d(TAG, "==>onDeleted: " + extras);
		
		Log.d(TAG, "<==onDeleted");
	}

	@Override
	protected void onMessage(Context context, final Bundle extras) {
		Log.d(TAG, "==>onMessage: " + extras);
		if (mListeners != null && mListeners.size() > 0) {
			// Only the first registered callback gets the message; the others in the list are
			// skipped.
			mListeners.get(0).onMessage(extras);
		} else {
			// Retry every second until a listener has been registered
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mListeners != null && mListeners.size() > 0) {
						mListeners.get(0).onMessage(extras);
					} else {
						// Reposts this same Runnable, so the wait has no limit and polling goes on
						// until a callback is added.
						mHandler.postDelayed(this, 1000);
					}
				}
			}, 1000);
		}
		Log.d(TAG, "<==onMessage");
	}

	public static synchronized void add_C2DM_EventListener(C2DMCallBack listener) {
		mListeners.add(listener);
	}

	public static synchronized void remove_C2DM_EventListener(C2DMCallBack listener) {
		mListeners.remove(listener);
	}

	public interface C2DMCallBack {
		public void onMessage(Bundle extras);
	}

}
