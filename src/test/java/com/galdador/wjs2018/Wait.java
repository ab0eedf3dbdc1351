package com.galdador.wjs2018;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, as the phone would, until the app's background work (its threads, Volley,
 * database queries) has brought what a test waits for; fails after ten seconds.
 */
public final class Wait {

    public static void until(BooleanSupplier done) {
        // Real time, as the background threads run in it. Idling runs only work due on the
        // looper's clock, so it also runs once before the first check.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
