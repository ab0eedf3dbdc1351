/*
 * Checks that push messages end up as notifications and that push registration behaves as expected
 * when the main screen starts. FCM messages go straight to whichever service the manifest declares
 * for the messaging event. Legacy GCM broadcasts travel through MyGcmReceiver to the MyGcmService
 * that RaceDrawerActivity starts. assertPosted checks the one posted notification: its icon, its
 * app-name title, its text, its optional big text, and that tapping it opens RaceDrawerActivity.
 * The registration tests read the id that MyGCMManager stores in the activity's preferences.
 */
package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.galdador.wjs2018.gcm.MyGCMManager;
import com.galdador.wjs2018.gcm.MyGcmService;
import com.galdador.wjs2018.gcm.receiver.MyGcmReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.StandInRunner;

/** Push: FCM and legacy GCM messages become notifications; the push registration at start. */
@RunWith(StandInRunner.class)
public class PushTest {

    /**
     * This text is expected to carry a big-text style. The short text sent after it is expected to
     * post without one.
     */
    private static final String LONG = "2030 城市馬拉松 明早七點鳴槍，請提早到場";

    private Context app;
    /**
     * size() counts the notifications currently posted, so a message that replaces an earlier one
     * leaves it at 1.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // GCM listeners are static and outlive a test.
        ReflectionHelpers.<List<?>>getStaticField(MyGcmReceiver.class, "mListeners").clear();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Expects exactly one notification. With bigText false the big text must be null. A null text
     * means the message had no body, and the content text must then be null too.
     */
    private void assertPosted(String text, boolean bigText) {
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(0);
        assertEquals(R.drawable.icon_notify, n.getSmallIcon().getResId());
        // The title is always the app name, even when the message brings its own title.
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals(text, shadowOf(n).getContentText());
        assertEquals(bigText ? text : null, shadowOf(n).getBigText());
        // The saved intent of the content PendingIntent shows where a tap on the notification
        // leads.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RaceDrawerActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Resolves the service class through the package manager rather than naming it, so it builds
     * whatever the manifest registers for the messaging event. resolveService returns null when
     * nothing matches, which fails here.
     */
    private FirebaseMessagingService fcmService() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        return (FirebaseMessagingService) Robolectric.buildService(
                Class.forName(name).asSubclass(Service.class), event).create().get();
    }

    private static RemoteMessage notificationMessage(String body) {
        Bundle b = new Bundle();
        // This flag is what the Firebase library checks to treat the bundle as a notification
        // message rather than a data-only one.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.body", body);
        return new RemoteMessage(b);
    }

    @Test
    public void fcmNotificationIsPostedAndOpensMainScreen() throws Exception {
        FirebaseMessagingService service = fcmService();

        service.onMessageReceived(notificationMessage(LONG));
        assertPosted(LONG, true);

        // A short one replaces it, without the big text.
        service.onMessageReceived(notificationMessage("明早開跑"));
        // Still one notification after the second message, so the second replaced the first
        // instead of being added.
        assertPosted("明早開跑", false);
    }

    @Test
    public void fcmNotificationWithTitleOnlyIsPosted() throws Exception {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "明早開跑");
        fcmService().onMessageReceived(new RemoteMessage(b));

        // A notification is posted even with no body, and its text is null.
        assertPosted(null, false);
    }

    @Test
    public void fcmDataOnlyMessagePostsNothing() throws Exception {
        Bundle b = new Bundle();
        // Only a data key, with no notification flag, so onMessageReceived posts nothing.
        b.putString("message", LONG);
        fcmService().onMessageReceived(new RemoteMessage(b));

        assertEquals(0, notifications.size());
    }

    /** The main screen starts the GCM service; GCM's broadcast reaches it through the receiver. */
    private void startMainAndGcmService() {
        Robolectric.buildActivity(RaceDrawerActivity.class).setup();
        // Setup must already have asked for MyGcmService; the shadow application records that
        // start intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyGcmService.class.getName(), started.getComponent().getClassName());
        // The service is created and started with that same intent, so it is running before any
        // broadcast arrives.
        Robolectric.buildService(MyGcmService.class, started).create().startCommand(0, 1);
    }

    private void gcmBroadcast(String type, String message) {
        // The category and package limit delivery to this app's receiver. message_type decides how
        // the message is handled.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("message_type", type);
        if (message != null) {
            intent.putExtra("message", message);
        }
        app.sendBroadcast(intent);
        // Delivery happens on the main looper, so idling it runs the receiver and service before
        // any assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gcmMessageReachesRunningServiceAndIsPosted() {
        startMainAndGcmService();

        gcmBroadcast("gcm", LONG);

        assertPosted(LONG, true);
    }

    @Test
    public void gcmMessageWithoutTextIsPosted() {
        startMainAndGcmService();

        gcmBroadcast("gcm", null);

        assertPosted(null, false);
    }

    @Test
    public void gcmSendErrorAndDeletedPostNothing() {
        startMainAndGcmService();

        // Neither error type nor deleted type produces a notification.
        gcmBroadcast("send_error", null);
        gcmBroadcast("deleted_messages", null);

        assertEquals(0, notifications.size());
    }

    @Test
    public void registrationEndsAtPlayServicesCheckWithoutPlayServices() {
        // Play services are not available here, so registration stops at the availability check
        // and shows a dialog.
        RaceDrawerActivity main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        // No token was asked for, so none is stored to be sent.
        SharedPreferences prefs = main.getSharedPreferences("RaceDrawerActivity", Context.MODE_PRIVATE);
        // No token was ever requested, so none is stored.
        assertNull(prefs.getString(MyGCMManager.PROPERTY_REG_ID, null));
    }

    @Test
    public void storedRegistrationIdCountsForItsAppVersionOnly() {
        RaceDrawerActivity main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        SharedPreferences prefs = main.getSharedPreferences("RaceDrawerActivity", Context.MODE_PRIVATE);

        // commit() writes synchronously. With appVersion 1 the stored id comes back, so 1 is the
        // version this build runs as here.
        prefs.edit().putString(MyGCMManager.PROPERTY_REG_ID, "push-token-1").putInt("appVersion", 1).commit();
        assertEquals("push-token-1", RaceDrawerActivity.gm.getRegistrationId());

        prefs.edit().putInt("appVersion", 0).commit();
        // Once the stored version differs, getRegistrationId returns the empty string instead of
        // the stale id.
        assertEquals("", RaceDrawerActivity.gm.getRegistrationId());
    }
}
