package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.data.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInRunner;

/** Start-up: the product number, the stored login checked or renewed, product images, the news subscription. */
@RunWith(StandInRunner.class)
public class StartUpTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast action heard, in order, repeats included.
     */
    private final List<String> heard = new ArrayList<>();

    /** What an earlier run left stored, then the app's process starts with it (a new WJSApp). */
    private WJSApp startWith(int loginType, String email, String password, String name) {
        // A stored login whose token is refused, so start-up has to renew it.
        LData last = new LData();
        last.loginType = loginType;
        last.email = email;
        last.password = password;
        last.nameEn = name;
        last.token = "expired";
        last.save(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        // Registered before onCreate so no start-up broadcast is missed. One receiver serves both
        // actions.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(AppSettings.LBM_LOGINOUT));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(AppSettings.LBM_PRODUCT_IMAGES));
        WJSApp app = new WJSApp();
        // Application.attach is not public, hence reflection. The new app gets the running
        // application's base context, as the system would give it.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    /** The pass failed and is retried: the retry is pending on the app's handler. */
    private static boolean retryPending(WJSApp app) {
        return app.handler.hasMessages(0);
    }

    private static void after15s() {
        // Moves the main looper's clock on 15 s, which runs the retry posted on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    /**
     * A refused token is renewed by a silent password login; the images come and are announced; the
     * news subscription needs the main screen, so that pass fails and is retried 15 s later, when the
     * renewed token is accepted as it is and "news" is subscribed with the push token.
     */
    @Test
    public void startUpRenewsRefusedTokenFetchesImagesAndSubscribesNewsOnRetry() {
        // Clears server state and the gm left by earlier tests, so the first pass starts as in a
        // fresh process.
        StandInRunner.server.reset();
        RaceDrawerActivity.gm = null;
        WJSApp app = startWith(0, "runner@example.com", "Runner2030", "林美華");

        Wait.until(() -> retryPending(app));
        // Idles once more to deliver broadcasts sent before the retry was posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isLogin);
        assertTrue(heard.contains(AppSettings.LBM_PRODUCT_IMAGES));
        assertEquals("1", app.pkno);
        LData stored = new LData();
        stored.load(context);
        assertEquals("1", stored.pkno);
        String renewed = stored.token;
        assertNotEquals("expired", renewed);
        assertTrue(app.pImages.contains("product_1_a.png"));
        // Image broadcasts are left out because their number is not checked.
        assertEquals(Collections.singletonList(AppSettings.LBM_LOGINOUT), withoutImages());

        // A main screen now exists for the retry. A second login broadcast shows that the retry
        // logged in again.
        Robolectric.buildActivity(RaceDrawerActivity.class).setup();
        after15s();
        Wait.until(() -> withoutImages().size() == 2);
        stored.load(context);
        // The retry kept the renewed token instead of renewing it again.
        assertEquals(renewed, stored.token);
        Wait.until(() -> context.getSharedPreferences("NOTIFY_NEWS", 0).getBoolean("NOTIFY_NEWS", false));
        assertEquals(Collections.singletonList("news"),
                StandInRunner.server.subscriptions(RaceDrawerActivity.gm.getRegistrationId()));
    }

    /** With no connection nothing is known and the pass is retried; then a refused Facebook login is renewed. */
    @Test
    public void startUpWithoutConnectionRetriesThenRenewsFacebookLogin() throws Exception {
        // Restarted in finally, so a failed assertion does not leave the server down for later
        // tests.
        Runnable restart = LoginViewTest.stopServer();
        WJSApp app;
        try {
            app = startWith(1, "fbrunner@example.com", "100000000000001", "王小明");
            Wait.until(() -> retryPending(app));
            assertEquals("", app.pkno);
            assertFalse(app.isLogin);
        } finally {
            restart.run();
        }
        after15s();
        Wait.until(() -> app.isLogin && heard.contains(AppSettings.LBM_LOGINOUT));
        LData stored = new LData();
        stored.load(context);
        assertNotEquals("expired", stored.token);
        // The renewed Facebook login also stores the ID number.
        assertEquals("B223456789", stored.idNumber);
        assertEquals(Collections.singletonList(AppSettings.LBM_LOGINOUT), withoutImages());
    }

    /**
     * What was heard, in order, without the image broadcasts.
     */
    private List<String> withoutImages() {
        List<String> list = new ArrayList<>(heard);
        list.removeIf(AppSettings.LBM_PRODUCT_IMAGES::equals);
        return list;
    }
}
