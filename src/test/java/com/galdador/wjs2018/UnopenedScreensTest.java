/*
 * Starts screens that no other screen opens and checks what they do. start sets the intent's
 * target class and asserts the package manager resolves it before building the activity through
 * setup. picture reads which resource a bitmap was decoded from through its Robolectric shadow, so
 * images are compared by resource entry name. Wait.until(() -> true) serves as one idle of the
 * main looper, letting posted work such as spinner selection callbacks, layout and dialog
 * dismissal run before the next check.
 */
package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galdador.acermarathon.uiComp.MyImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRunner;

/** Screens that nothing in the app opens, started as Android would start them. */
@RunWith(StandInRunner.class)
public class UnopenedScreensTest {

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        // Resolving first makes a screen missing from the manifest fail here, as it would fail to
        // start on a phone.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The four-page guide; the last page's button closes it. */
    @Test
    public void guideShowsFourPagesAndTheLastClosesIt() {
        Welcome3Activity guide = start(Welcome3Activity.class, new Intent());
        ViewPager pager = guide.findViewById(R.id.viewpage);
        assertEquals(4, pager.getAdapter().getCount());
        // Moves to the last of the four pages, index 3; the idle after it lets the pager lay that
        // page out.
        pager.setCurrentItem(3);
        Wait.until(() -> true);
        View close = null;
        // The pager holds more than one page as a child, so the last child whose R.id.text is
        // visible is taken as the close button.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View text = pager.getChildAt(i).findViewById(R.id.text);
            if (text.getVisibility() == View.VISIBLE) {
                close = text;
            }
        }
        assertFalse(guide.isFinishing());
        assertTrue(close.performClick());
        assertTrue(guide.isFinishing());
    }

    /** The web page screen loads the address in its "url" extra. */
    @Test
    public void webViewScreenLoadsTheUrlItIsGiven() {
        // The address is built from the wjs2018.server system property; the WebView's last loaded
        // URL must match it exactly, query included.
        String url = System.getProperty("wjs2018.server") + "v2/Products/ProductIndex?product_Id=1";
        WebViewActivity screen = start(WebViewActivity.class, new Intent().putExtra("url", url).putExtra("title", "x"));
        assertEquals(url, shadowOf(screen.<WebView>findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static String picture(ImageView view) {
        // The view's drawable must be a BitmapDrawable, or the cast fails; the bitmap's source
        // resource id is turned back into its entry name.
        int id = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
        return view.getResources().getResourceEntryName(id);
    }

    private static void select(Spinner spinner, int position) {
        // The idle after setSelection lets the spinner's selection callback run, so the picture
        // checked next already reflects it.
        spinner.setSelection(position);
        Wait.until(() -> true);
    }

    /**
     * The route map: the picture follows the route and station chosen, a tap on a station shows
     * its photo, and the hint button explains the map.
     */
    @Test
    public void routeMapShowsStationsOfTheChosenRoute() {
        RaceDrawerActivity main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        // commitNow puts the fragment's view in place at once, replacing what the main screen
        // showed in R.id.container.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new RouteFragment()).commitNow();
        Wait.until(() -> true);
        MyImageView map = main.findViewById(R.id.route_map);
        Spinner route = main.findViewById(R.id.spinner_route);
        Spinner station = main.findViewById(R.id.spinner_station);
        // The picture name pairs the chosen station kind with the route: route 1 gives 14k,
        // station 1 then gives toilet, and route 2 keeps toilet but changes to 7k, so changing the
        // route keeps the chosen station.
        assertEquals("supplystation_sensor_42k", picture(map));
        select(route, 1);
        assertEquals("supplystation_sensor_14k", picture(map));
        select(station, 1);
        assertEquals("supplystation_toilet_14k", picture(map));
        select(route, 2);
        assertEquals("supplystation_toilet_7k", picture(map));

        select(route, 0);
        select(station, 2);
        assertEquals("supplystation_medical_42k", picture(map));
        // The tap point 1100,1300 is scaled by densityDpi / 480, then mapped through the image
        // matrix into view coordinates; at 240 dpi the factor is 0.5, giving 550,650 before the
        // matrix.
        float dpi = map.getResources().getDisplayMetrics().densityDpi / 480f;
        float[] start = {1100 * dpi, 1300 * dpi};
        map.getImageMatrix().mapPoints(start);
        long now = SystemClock.uptimeMillis();
        // A touch-down alone opens the station dialog; its title is the station name followed by
        // R.string.station, and its photo must be medical_42_1.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
        Dialog stationDialog = ShadowDialog.getLatestDialog();
        assertTrue(stationDialog.isShowing());
        assertEquals("起點" + main.getString(R.string.station),
                ((TextView) stationDialog.findViewById(R.id.route_dialog_tv)).getText().toString());
        ImageView photo = stationDialog.findViewById(R.id.route_dialog_img);
        assertEquals(R.drawable.medical_42_1, shadowOf(photo.getDrawable()).getCreatedFromResId());
        stationDialog.findViewById(R.id.route_dialog_close).performClick();
        assertFalse(stationDialog.isShowing());

        main.findViewById(R.id.btnMapHint).performClick();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.route_map_hint), shadowOf(hint).getMessage().toString());
        // The positive button dismisses the hint; the idle lets the dismissal finish before
        // isShowing is checked.
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        assertFalse(hint.isShowing());
    }

    /** The route map made again for the same page lists each station once. */
    @Test
    public void routeMapMadeAgainListsEachStationOnce() {
        RaceDrawerActivity main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        RouteFragment route = new RouteFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, route).commitNow();
        // Detaching and attaching the same instance rebuilds its view; the station spinner must
        // still hold four entries, not the first set plus a second.
        main.getSupportFragmentManager().beginTransaction().detach(route).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(route).commitNow();
        Wait.until(() -> true);
        assertEquals(4, main.<Spinner>findViewById(R.id.spinner_station).getAdapter().getCount());
    }
}
