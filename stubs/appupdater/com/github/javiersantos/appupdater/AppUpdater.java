package com.github.javiersantos.appupdater;

import android.content.Context;

/**
 * Stand-in for the AppUpdater library, which is not served here: the real one asks an app store
 * whether a newer version exists, and no store can be reached from this machine. It holds the
 * constructor and start() that RaceDrawerActivity calls; start() finds no update and shows nothing.
 */
public class AppUpdater {

    private final Context context;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public void start() {
    }
}
