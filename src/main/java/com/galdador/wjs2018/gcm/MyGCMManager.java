package com.galdador.wjs2018.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.galdador.acermarathon.tool.Loog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class MyGCMManager {
    private static final String TAG = "MyGCMManager";
    private static final String SENDER_ID = "YOUR_SENDER_ID";

    private Activity activity;
    private MyGCMListener listener;

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static void sendLocalNotification(Context context, int id, int icon, String title, String text, String extraInfo, boolean canCancel, PendingIntent intent) {
        NotificationManager localNotification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                .setSmallIcon(icon).setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(canCancel).setContentInfo(extraInfo).setDefaults(Notification.DEFAULT_ALL);

        if (text != null && text.length() > 10)
            n.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        n.setContentIntent(intent);
        localNotification.notify(id, n.build());
    }

    public static enum PlayServicesState {
        SUPPROT, NEED_PLAY_SERVICE, UNSUPPORT
    }

    public static enum GCMState {
        PLAY_SERVICES_NEED_PLAY_SERVICE, PLAY_SERVICES_UNSUPPORT, NEED_REGISTER, AVAILABLE
    }

    public MyGCMManager(Activity activity) {
        this(activity, null);
    }

    public MyGCMManager(Activity activity, MyGCMListener listener) {
        Loog.d(TAG, "MyGCMManager");
        this.activity = activity;
        setMyGCMListener(listener);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setMyGCMListener(MyGCMListener listener) {
        this.listener = listener;
    }

    public GCMState startGCM() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.

        return openGCM();
    }

    /**
     * Registration is only attempted when Play Services reports success; an empty stored id starts
     * an asynchronous token fetch and returns NEED_REGISTER before the token is stored.
     */
    public GCMState openGCM() {
        PlayServicesState playServicesState = checkPlayServices();
        switch (playServicesState) {
            case SUPPROT:
                String regid = getRegistrationId();
                Loog.d(TAG, "regid=" + regid);
                if (regid.isEmpty()) {
                    registerInBackground();
                    return GCMState.NEED_REGISTER;
                } else {
                    return GCMState.AVAILABLE;
                }
            case NEED_PLAY_SERVICE:
                return GCMState.PLAY_SERVICES_NEED_PLAY_SERVICE;
            default:
                return GCMState.PLAY_SERVICES_UNSUPPORT;
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // A registration ID stored by a different app version is treated as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, so this is wrapped as an unchecked exception
            // rather than returned as a fallback.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences() {
        // Preferences are named after the activity class, so a manager built with a different
        // activity reads and writes a separate store.
        return activity.getSharedPreferences(activity.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public PlayServicesState checkPlayServices() {
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (resultCode != ConnectionResult.SUCCESS) {
                // A recoverable error shows the Play Services dialog; its result comes back to the
                // activity under PLAY_SERVICES_RESOLUTION_REQUEST.
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    return PlayServicesState.NEED_PLAY_SERVICE;
                } else {
                    return PlayServicesState.UNSUPPORT;
                }
            }
            return PlayServicesState.SUPPROT;
        } catch (Exception e) {
            return PlayServicesState.UNSUPPORT;
        }
    }

    /**
     * Fetches the Firebase instance ID token asynchronously.
     * <p>
     * Stores the token and the app versionCode in the application's
     * shared preferences, then tells the listener.
     */
    private void registerInBackground() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                // A null token is dropped, leaving the stored id empty so the next openGCM call
                // tries again. A stored one is handed to the listener, to be sent to the app server.
                if(newToken!=null) {
                    storeRegistrationId(newToken);
                    if (listener != null) {
                        listener.gcmRegistered(true, newToken);
                        listener.gcmSendRegistrationIdToAppServer(newToken);
                    }
                }
            }
        });
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        Loog.d(TAG, "storeRegistrationId regId="+regId);
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the id and version are both on disk when this returns.
        editor.commit();
    }

    public interface MyGCMListener {
        /**
         * Registered finished
         *
         * @param done  Return true if register OK, false if not
         * @param regId Return a registration ID if done is true
         */
        public void gcmRegistered(boolean done, String regId);

        public boolean gcmSendRegistrationIdToAppServer(String regId);
    }
}
