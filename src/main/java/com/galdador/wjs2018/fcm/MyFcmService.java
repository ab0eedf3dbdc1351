/*
 * Turns incoming Firebase messages that carry a notification payload into a local notification
 * that opens RaceDrawerActivity, posted through MyGCMManager.sendLocalNotification. Messages with
 * no notification part are dropped here. New tokens are only logged.
 */
package com.galdador.wjs2018.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdador.wjs2018.R;
import com.galdador.wjs2018.RaceDrawerActivity;
import com.galdador.wjs2018.gcm.MyGCMManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if(remoteMessage.getNotification()!=null){
            Log.i("MyFirebaseService", "title "+remoteMessage.getNotification().getTitle());
            Log.i("MyFirebaseService", "body "+remoteMessage.getNotification().getBody());
            Intent intent = new Intent(this, RaceDrawerActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The notification id and request code are both fixed at 0, so a later message
            // replaces the one already shown. FLAG_CANCEL_CURRENT cancels the earlier
            // PendingIntent before the new one is made.
            sendLocalNotification(this, 0, R.drawable.icon_notify, this.getString(R.string.app_name), remoteMessage.getNotification().getBody(), "", true,
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        }
    }

    /**
     * Only logs the token: nothing here stores it or hands it to MyGCMManager's listener.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i("MyFirebaseService", "token "+s);
    }

    /**
     * A null text, from a notification without a body, is posted with no text.
     */
    public void sendLocalNotification(Context context, int id, int icon, String title, String text, String extraInfo, boolean canCancel, PendingIntent intent) {
        MyGCMManager.sendLocalNotification(context, id, icon, title, text, extraInfo, canCancel, intent);
    }
}
