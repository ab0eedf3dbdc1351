package com.galdador.acermarathon.uiComp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

/**
 * This class is for some UI utilities
 *
 */
public class UiUtility {

    /**
     * Converts density-independent pixel(dp) unit to raw pixels (px). dp = px/(dpi/160)
     *
     * @param dp : density-independent pixel unit
     * @return px value. (raw pixel unit. pixels on the screen)
     */
    public static int getPx(int dp, Context context) {

        // Zero input or a missing context gives 0 without reading the density.
        if (dp == 0 || context == null) {
            if (context == null)
                Log.e("UiUtility", "getPx(),context is null. Return 0.");
            return 0;
        }

        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;

        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);

    }

    /**
     * Get px/dp scaling factor with reference to 160 dpi
     *
     * @param context
     * @return : 1.0 if 160 mdpi, 0.75 if 120 ldpi, 2.0 if 320 xhdpi,
     * 3.0 if 480 xxhdpi, 4.0 if 640 xxxhdpi
     */
    public static float getScaleRelatedTo160Dpi(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts raw pixels (px) unit to density-independent pixel(dp) . dp = px/(dpi/160)
     *
     * @param px : raw pixel unit
     * @return dp value. (density-independent pixel unit )
     */
    public static int getDp(int px, Context context) {

        if (px == 0 || context == null) {
            if (context == null)
                Log.e("UiUtility", "getDp(),context is null. Return 0.");
            return 0;
        }

        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;

        // Convert the pixels to dps, based on density scale
        return (int) (px / scale);

    }

    /**
     * Get the display height in pixels.
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public static int getDisplayHeight(Activity activity) {
        // The size excludes system decorations such as the navigation bar on many devices.
        Point size = new Point();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * Get the display width in pixels.
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public static int getDisplayWidth(Activity activity) {
        Point size = new Point();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(size);
        return size.x;
    }

}
