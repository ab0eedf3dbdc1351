package com.galdador.wjs2018.gcm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Provides callback when receiving push messages.
 */
public abstract class AbstractGcmReceiver extends BroadcastReceiver
{
	private static final String TAG = "AbstractGcmReceiver";

	/**
	 * Subclasses share this single id, so a new notification replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 0;

	protected Context mContext;

	/**
	 * Hands the GCM intent on by its message type: send errors, deleted messages, and every other
	 * message to onMessage.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String messageType = intent.getStringExtra("message_type");
		if ("send_error".equals(messageType)) {
			onSendError(context, intent.getExtras());
		} else if ("deleted_messages".equals(messageType)) {
			onDeleted(context, intent.getExtras());
		} else {
			onMessage(context, intent.getExtras());
		}
	}

	/**
	* This method is invoked if the message send error occur on the GCM server.
	*
	* @param context GCM Push message context
	* @param extras msg include error data and push message category
	*/
	protected abstract void onSendError(Context context, Bundle extras );

	/**
	 * This method is invoked when message delete is detected on GCM server
	 *
	 * @param context Push message context
	 * @param extras msg include the messages which include total count
	 */
	protected abstract void onDeleted( Context context, Bundle extras );


	/**
	 * This method is invoked when new push messages are received on GCM server.
	 *
	 * @param context GCM Push message context, extras Bundle data.
	 */
	protected abstract void onMessage(Context context, Bundle extras);

}
