/*
 * Drives the main screen's drawer pages the way a user would. It opens menu items, taps tabs and
 * buttons, and feeds WebViewClient callbacks by hand, then checks titles, loaded URLs, icons and
 * the placeholder image. Expected URLs are built from the wjs2018.server system property plus
 * product id 1, the product number WJSApp gets from the server. Each test resets
 * StandInRunner.server and waits until WJSApp's pkno is filled before asserting on pages that
 * depend on it. Some tests also cover the storage permission request, the exit dialog on Back,
 * offline behaviour, and the exit dialog surviving a screen turn.
 */
package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.tool.PhoneLanguage;
import com.galdador.wjs2018.leaderboard.LeaderBoardFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInRunner;

/** The race pages of the main screen, reached as the user reaches them. */
@RunWith(StandInRunner.class)
public class RacePagesTest {

    /**
     * Base URL of the server the app talks to. Every expected page URL begins with it.
     */
    private static final String SERVER = System.getProperty("wjs2018.server");

    private WJSApp app;

    @Before
    public void setUp() {
        // Clears the server's state so one test's requests and replies don't leak into the next.
        StandInRunner.server.reset();
        app = (WJSApp) RuntimeEnvironment.getApplication();
    }

    /** The main screen, once WJSApp has the product number from the stand-in. */
    static RaceDrawerActivity main() {
        WJSApp app = (WJSApp) RuntimeEnvironment.getApplication();
        RaceDrawerActivity main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        // pkno stays empty until the product number arrives, and pages built before that would use
        // no product.
        Wait.until(() -> !app.pkno.isEmpty());
        return main;
    }

    static void open(RaceDrawerActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when no menu item has this id or nothing handles
        // it, so a wrong id fails here.
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        Wait.until(() -> true);
    }

    static String title(RaceDrawerActivity main) {
        return String.valueOf(main.<Toolbar>findViewById(R.id.toolbar).getTitle());
    }

    static String text(RaceDrawerActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** RaceInfo tab: the event and product images from the stand-in; Share offers the product page. */
    @Test
    public void raceInfoShowsEventAndSharesProductPage() {
        // Cleared first, so the later assertTrue shows that loading the event info set it again.
        AppSettings.IS_ACER_SUPPORT_EVENT = false;
        RaceDrawerActivity main = main();
        Wait.until(() -> text(main, R.id.event_title).length() > 0);
        assertEquals("2030 城市馬拉松", text(main, R.id.event_title));
        assertEquals("新北市萬里區", text(main, R.id.event_location));
        assertTrue(AppSettings.IS_ACER_SUPPORT_EVENT);
        LinearLayout images = main.findViewById(R.id.event_images);
        // Three child images, the last holding a decoded bitmap, means the image downloads have
        // finished.
        Wait.until(() -> images.getChildCount() == 3
                && ((ImageView) images.getChildAt(2)).getDrawable() instanceof BitmapDrawable);
        assertEquals(main.getString(R.string.app_name), title(main));

        assertTrue(main.findViewById(R.id.race_share_btn).isShown());
        main.findViewById(R.id.race_share_btn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SERVER + "v2/Products/ProductIndex?product_Id=1", send.getStringExtra(Intent.EXTRA_TEXT));

        // With pkno cleared, Share must start nothing. Activities already recorded are drained
        // first so the null check sees only this click.
        app.pkno = "";
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        main.findViewById(R.id.race_share_btn).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static WebView web(RaceDrawerActivity main, int id) {
        return main.findViewById(id);
    }

    private static String icon(RaceDrawerActivity main, int id) {
        ImageView view = main.findViewById(id);
        // Gives the drawable's resource name. The assertions treat a name ending in _p as the
        // selected tab and _n as an unselected one.
        return main.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static boolean placeholderShown(RaceDrawerActivity main) {
        // The placeholder counts as shown only when it is visible and actually holds an image.
        ImageView placeholder = main.findViewById(R.id.imageview);
        return placeholder.getVisibility() == View.VISIBLE && placeholder.getDrawable() != null;
    }

    /** Traffic: three tabs, each with its page, its icon and its title; a load error shows the placeholder. */
    @Test
    public void trafficTabsLoadTheirPages() {
        RaceDrawerActivity main = main();
        open(main, R.id.nav_race_traffic);
        assertEquals(SERVER + "runAppAPI/Traffic", shadowOf(web(main, R.id.select1_web)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.race_event_detail_traffic1), title(main));
        assertEquals("btn_tab_transport_p", icon(main, R.id.icon1));

        main.findViewById(R.id.select2).performClick();
        // Tab two loads a Google Maps page, and only its prefix is checked.
        assertTrue(shadowOf(web(main, R.id.select2_web)).getLastLoadedUrl().startsWith("https://www.google.com.tw/maps/"));
        // Choosing tab two hides tab one's web view, and its icon switches to the unselected
        // variant.
        assertEquals(View.GONE, web(main, R.id.select1_web).getVisibility());
        assertEquals(main.getString(R.string.race_event_detail_traffic2), title(main));
        assertEquals("btn_tab_transport_n btn_traffic_p", icon(main, R.id.icon1) + " " + icon(main, R.id.icon2));

        main.findViewById(R.id.select3).performClick();
        assertEquals("file:///android_asset/wjsmap/wjsmap.html", shadowOf(web(main, R.id.select3_web)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web(main, R.id.select3_web).getVisibility());
        assertEquals(main.getString(R.string.race_route), title(main));
        assertEquals("btn_traffic_n btn_tab_map_p", icon(main, R.id.icon2) + " " + icon(main, R.id.icon3));

        main.findViewById(R.id.select1).performClick();
        WebView page = web(main, R.id.select1_web);
        // The page callbacks are driven by hand. A started page shows the progress bar.
        shadowOf(page).getWebViewClient().onPageStarted(page, SERVER + "runAppAPI/Traffic", null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        // This is the request/error overload of onReceivedError, given nulls. It still has to hide
        // the page and the progress bar and show the placeholder.
        shadowOf(page).getWebViewClient().onReceivedError(page, null, null);
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertTrue(placeholderShown(main));
    }

    /** News: the list page for the product and language; a load error shows the placeholder. */
    @Test
    public void newsLoadsTheProductsNewsList() {
        RaceDrawerActivity main = main();
        open(main, R.id.nav_race_news);
        WebView page = web(main, R.id.webview);
        assertEquals(SERVER + "runapp_admin/Services/2016WanJinShi/NewsList_.aspx?product_id=1&info_language="
                + PhoneLanguage.getSendEBBGValue(), shadowOf(page).getLastLoadedUrl());
        assertEquals(main.getString(R.string.race_event_detail_news), title(main));
        assertFalse(placeholderShown(main));

        // The older overload, with an int error code, description and failing URL, has to lead to
        // the same placeholder.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", SERVER);
        assertEquals(View.GONE, page.getVisibility());
        assertTrue(placeholderShown(main));
    }

    /** My page: logged out it offers the login; after the password login it loads the user's page. */
    @Test
    public void myPageLoadsAfterLogin() {
        RaceDrawerActivity main = main();
        open(main, R.id.nav_my_page);
        assertEquals(main.getString(R.string.my_page), title(main));
        View login = main.findViewById(R.id.loginLayout);
        assertTrue(login.isShown());
        // While logged out, the web view has loaded nothing.
        assertNull(shadowOf(web(main, R.id.webView)).getLastLoadedUrl());

        ((EditText) main.findViewById(R.id.emailBox)).setText("runner@example.com");
        ((EditText) main.findViewById(R.id.PasswordBox)).setText("Runner2030");
        main.findViewById(R.id.btn_login).performClick();
        Wait.until(() -> shadowOf(web(main, R.id.webView)).getLastLoadedUrl() != null);
        // The user's page URL carries the token kept in ldata after login, plus the product id and
        // the phone's language value.
        String page = SERVER + "v2/Account/WJS?Token=" + app.ldata.token + "&product_id=1&info_language="
                + PhoneLanguage.getSendEBBGValue();
        assertEquals(page, shadowOf(web(main, R.id.webView)).getLastLoadedUrl());
        assertFalse(login.isShown());

        open(main, R.id.nav_race_news);
        // Leaving and coming back keeps the user's page and keeps the login form hidden.
        open(main, R.id.nav_my_page);
        assertEquals(page, shadowOf(web(main, R.id.webView)).getLastLoadedUrl());
        assertFalse(main.findViewById(R.id.loginLayout).isShown());
    }

    /** Waits for the weather page's data, which its worker thread hands to the page it was started from. */
    private static void weatherLoaded(RaceDrawerActivity main) {
        Wait.until(() -> main.<LinearLayout>findViewById(R.id.linear_time_weather).getChildCount() > 0);
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * The drawer's six pages with their titles; Back asks whether to leave; the storage permission
     * is asked for once and its answer kept.
     */
    @Test
    public void drawerMovesBetweenPagesAndBackAsksToLeave() {
        RaceDrawerActivity main = main();
        // Startup asks for the storage permission with request code 456. The grant is fed back by
        // hand, and WJSApp keeps both the fact that it asked and the answer.
        assertEquals(456, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(456, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(app.isPermissionChecked && app.hasWritePermission);

        // These three arrays line up by index: menu item, fragment class expected in the
        // container, and toolbar title.
        int[] items = {R.id.nav_race_news, R.id.nav_my_page, R.id.nav_race_leaderboard, R.id.nav_race_weather,
                R.id.nav_race_traffic, R.id.nav_race_info};
        Class<?>[] pages = {LastNewsFragment.class, MyWJSFragment.class, LeaderBoardFragment.class,
                WeatherFragment.class, TrafficFragment.class, RaceEventHolderFragment.class};
        int[] titles = {R.string.race_event_detail_news, R.string.my_page, R.string.race_leaderboard,
                R.string.race_event_detail_meteorology, R.string.race_event_detail_traffic1, R.string.app_name};
        for (int i = 0; i < items.length; i++) {
            open(main, items[i]);
            if (items[i] == R.id.nav_race_weather) {
                // The weather page fills its list from a worker thread, so the page is only
                // checked once that data is in.
                weatherLoaded(main);
            }
            assertEquals(pages[i], main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
            assertEquals(main.getString(titles[i]), title(main));
        }

        main.onBackPressed();
        Wait.until(() -> true);
        // Back shows the exit dialog. Cancel leaves the activity running, and OK on a second Back
        // finishes it.
        assertEquals(main.getString(R.string.exit_app), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> true);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        Wait.until(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        assertTrue(main.isFinishing());

        RaceDrawerActivity again = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        // A new main screen doesn't ask again, because the app already holds the answer.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    /** Offline: weather and traffic say so; traffic and news show the placeholder instead of the page. */
    @Test
    public void offlinePagesSaySoAndShowThePlaceholder() {
        RaceDrawerActivity main = main();
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Only the mobile network's state is set to disconnected, and that is enough for the pages
        // to act as offline.
        shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

        open(main, R.id.nav_race_weather);
        assertEquals(main.getString(R.string.no_network_title), dialogTitle());
        // After the no-network dialog is closed, the weather page still fills its list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        weatherLoaded(main);

        open(main, R.id.nav_race_traffic);
        assertEquals(main.getString(R.string.no_network_title), dialogTitle());
        WebView traffic = web(main, R.id.select1_web);
        // A resource load while offline hides the traffic page and shows the placeholder.
        shadowOf(traffic).getWebViewClient().onLoadResource(traffic, SERVER + "runAppAPI/Traffic");
        assertEquals(View.GONE, traffic.getVisibility());
        assertTrue(placeholderShown(main));

        open(main, R.id.nav_race_news);
        WebView news = web(main, R.id.webview);
        // The news page reacts the same way for its own last loaded URL.
        shadowOf(news).getWebViewClient().onLoadResource(news, shadowOf(news).getLastLoadedUrl());
        assertEquals(View.GONE, news.getVisibility());
        assertTrue(placeholderShown(main));
    }

    /** The exit dialog keeps its title and buttons when the screen is turned. */
    @Test
    public void exitDialogKeepsItsButtonsWhenTheScreenTurns() {
        ActivityController<RaceDrawerActivity> screen = Robolectric.buildActivity(RaceDrawerActivity.class).setup();
        Wait.until(() -> !app.pkno.isEmpty());
        screen.get().onBackPressed();
        Wait.until(() -> true);
        // The activity is recreated while the exit dialog is open, and the dialog must come back
        // showing, with its title and both button labels.
        screen.recreate();
        Wait.until(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.exit_app), dialogTitle());
        assertEquals(app.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
