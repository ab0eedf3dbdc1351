/*
 * Forwards debug and info messages to android.util.Log only while the static DEBUG_BASEAGEMNT flag
 * is true; it starts false.
 */
package com.galdador.acermarathon.tool;

import android.util.Log;

public class Loog {
    public static boolean DEBUG_BASEAGEMNT;

    public static void d(String tag, String msg) {
        if (DEBUG_BASEAGEMNT)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DEBUG_BASEAGEMNT)
            Log.i(tag, msg);
    }
}
