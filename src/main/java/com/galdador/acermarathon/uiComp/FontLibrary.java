/*
 * Creates two system typefaces once, when the class loads, and hands them out by family name from
 * a synchronized table.
 */
package com.galdador.acermarathon.uiComp;

import android.graphics.Typeface;

import java.util.Hashtable;

/**
 *  Cache of the typefaces used by the app.
 */
public class FontLibrary {

    private static final Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    static {
        fontCache.put("sans-serif-light",
                Typeface.create("sans-serif-light", Typeface.NORMAL));

        fontCache.put("sans-serif-medium",
                Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public static Typeface getTypeface(String typeface) {
        // Returns null for any name other than the two loaded keys.
        return fontCache.get(typeface);
    }
}
