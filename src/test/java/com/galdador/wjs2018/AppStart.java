package com.galdador.wjs2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInRunner;

/**
 * The app's start on this machine, with Robolectric as the Android host and the stand-in API server
 * (not a test: run it with the command in the README). It launches the manifest's launcher activity,
 * or the activity named by the start.activity property (as `am start -n` does), lets the app run for
 * a few seconds, saves a picture of the screen to target/screen.png and prints the texts on it and
 * what the app did on the stand-in.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Ten rounds make 5 s of real time and 20 s of the app's clock, so a 15 s retry fires at least
     * once.
     */
    @Test
    public void start() throws Exception {
        WJSApp app = (WJSApp) RuntimeEnvironment.getApplication();
        // This is the manifest's launcher intent. With start.activity set, only its class changes;
        // the launcher's action and categories stay on it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("start.activity") != null) {
            launcher.setClassName(app, System.getProperty("start.activity"));
        }
        // The class comes from the intent's component, so both the launcher and a named activity
        // go through this one path. setup() takes the activity to the resumed, visible state.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // Half a second of real time for the app's threads, two seconds of the app's clock for its
        // timers (WJSApp retries after 15 s).
        for (int i = 0; i < 10; i++) {
            // The real sleep lets the app's background threads finish. idleFor then runs what they
            // posted to the main looper.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view has its size only after setup's layout. createBitmap rejects a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to target/screen.png:");
        printTexts(screen);
        System.out.println("WJSApp: product number " + app.pkno + ", logged in " + app.isLogin
                + ", product images " + app.pImages);
        System.out.println("Stand-in subscriptions of this phone's push token: "
                + StandInRunner.server.subscriptions(RaceDrawerActivity.gm == null ? "" : RaceDrawerActivity.gm.getRegistrationId()));
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with its
     * children, and empty texts are skipped. Buttons and edit boxes are TextViews, so their texts
     * print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
