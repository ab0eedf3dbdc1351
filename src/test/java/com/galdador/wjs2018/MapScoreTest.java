/*
 * Robolectric tests for the race screen's map tab, score tab and toolbar, driven through the Race
 * helper. Each test starts a race with Race.start, switches tabs and adds runners by bib. It then
 * checks the map fragment's drawable, panels and record table, the score tab's WebView address and
 * share intent, the toolbar's title and controls, and how MyImageView handles touches.
 * Asynchronous work is awaited with Wait.until. tearDown stops the race after every test, so each
 * test starts again from Race.start.
 */
package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.map.MapFragment;
import com.galdador.acermarathon.photo.PhotoListFragment;
import com.galdador.acermarathon.tool.PhoneLanguage;
import com.galdador.acermarathon.uiComp.MyImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInRunner;

/** The map tab, the score tab, and the toolbar that follows the tabs. */
@RunWith(StandInRunner.class)
public class MapScoreTest {

    @After
    public void tearDown() {
        // JUnit runs this even when a test's assertion fails, so the race is always stopped before
        // the next test starts.
        Race.stop();
    }

    /**
     * Returns the drawable resource that the runner_map ImageView was created from, read through
     * Robolectric's shadow, so tests can compare it with R.drawable constants such as ma_25k.
     */
    private static int map(MapFragment map) {
        ImageView image = map.getView().findViewById(R.id.runner_map);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Joins the texts of the first three TextView cells of one row with spaces. An empty third
     * cell leaves a trailing space, as in the gun-time row "3:29:12 ".
     */
    private static String row(MapFragment map, int parent, int index) {
        ViewGroup row = (ViewGroup) ((ViewGroup) map.getView().findViewById(parent)).getChildAt(index);
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText()
                + " " + ((TextView) row.getChildAt(2)).getText();
    }

    /** A marathon runner still running: times now, next and at the finish, the map at 25K; refresh. */
    @Test
    public void mapOfRunningRunnerAndRefresh() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        MapFragment map = (MapFragment) Race.tab(main, 1);
        Race.add(main, "1002", "");
        assertEquals("1002", Race.text(map, R.id.runner_id));
        View root = map.getView();
        assertEquals("2:10:32 2:37:10 3:45:20", Race.text(map, R.id.race_time) + " "
                + Race.text(map, R.id.runner_speed) + " " + Race.text(map, R.id.race_time2));
        // Runner 1002 is still on the course, so the 25K map is shown rather than the finish map.
        assertEquals(R.drawable.ma_25k, map(map));
        assertTrue(Race.shown(root, R.id.runner_info) && Race.shown(root, R.id.update_linearLayout));
        assertFalse(Race.shown(root, R.id.runner_finish_info) || Race.shown(root, R.id.runner_record_scrollview));

        // Clearing the cached time makes the wait below meaningful. Without it the value would
        // already be "2:10:32", and the wait would pass before the refresh had filled it in again.
        CacheOri.getCache(main).getRunner("", "1002").mTimeNow = "";
        root.findViewById(R.id.update_time_btn).performClick();
        // The update stamp must begin with today's date in yyyy.MM.dd form, which shows the click
        // refreshed it.
        assertTrue(Race.text(map, R.id.update_time_string).startsWith(new SimpleDateFormat("yyyy.MM.dd").format(new Date())));
        Wait.until(() -> "2:10:32".equals(CacheOri.getCache(main).getRunner("", "1002").mTimeNow));

        Race.offline(main);
        // Resetting the shadow's dialog record makes Race.dialog return the dialog opened by this
        // click, not one from earlier.
        ShadowAlertDialog.reset();
        root.findViewById(R.id.update_time_btn).performClick();
        assertEquals(main.getString(R.string.no_network_title), shadowOf(Race.dialog()).getTitle());
    }

    /** A finished marathon runner: the record table; the share row only for the logged-in runner. */
    @Test
    public void mapOfFinishedRunnerAndShareMyScore() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        MapFragment map = (MapFragment) Race.tab(main, 1);
        Race.add(main, "1001", "");
        assertEquals("1001", Race.text(map, R.id.runner_id));
        View root = map.getView();
        // A finished runner gets the full-distance map, and the panels swap: finish info and the
        // record table are shown, while the live info and update row are hidden.
        assertEquals(R.drawable.ma_42k, map(map));
        assertTrue(Race.shown(root, R.id.runner_finish_info) && Race.shown(root, R.id.runner_record_scrollview));
        assertFalse(Race.shown(root, R.id.runner_info) || Race.shown(root, R.id.update_linearLayout));
        assertEquals("Stage Time Pace", row(map, R.id.runner_record_table_title, 0));
        // The table has 11 rows. Row 0 is 5K, row 4 is the turn point, and row 10 is the gun time,
        // whose pace cell is empty.
        assertEquals(11, ((ViewGroup) root.findViewById(R.id.runner_record_table)).getChildCount());
        assertEquals("5K 0:24:10 4:50", row(map, R.id.runner_record_table, 0));
        assertEquals(main.getString(R.string.turn_point) + " 1:42:55 4:59", row(map, R.id.runner_record_table, 4));
        assertEquals(main.getString(R.string.gun_time) + " 3:29:12 ", row(map, R.id.runner_record_table, 10));
        assertFalse(Race.shown(root, R.id.share_my_score_linearLayout));

        // Leaving the map tab for tab 0 and returning shows it again after the login; only then is
        // the share row expected to appear.
        Race.login("runner@example.com", "Runner2030");
        Race.tab(main, 0);
        Race.tab(main, 1);
        View share = map.getView().findViewById(R.id.share_my_score_linearLayout);
        Wait.until(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        Wait.until(() -> true);
        // Tapping the share row moves the tab host to tab 3, the score tab.
        assertEquals(3, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(main.getString(R.string.my_score) + " share", Race.bar(main));
    }

    /** The course map follows the race: the 7K map and panel, the half-marathon map at its turn. */
    @Test
    public void mapOf7KAndOtherRace() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        MapFragment map = (MapFragment) Race.tab(main, 1);
        Race.add(main, "7001", "");
        assertEquals("7001", Race.text(map, R.id.runner_id));
        // A 7K runner gets map_7 and the runner_7K_info panel in place of runner_info.
        assertEquals(R.drawable.map_7, map(map));
        assertTrue(Race.shown(map.getView(), R.id.runner_7K_info));
        assertFalse(Race.shown(map.getView(), R.id.runner_info));

        // Adding a second runner switches the map to that runner, and the 7K panel is hidden
        // again.
        Race.add(main, "2001", "");
        assertEquals("2001", Race.text(map, R.id.runner_id));
        assertEquals(R.drawable.k10_3, map(map));
        assertEquals("0:38:20", Race.text(map, R.id.race_time));
        assertFalse(Race.shown(map.getView(), R.id.runner_7K_info));
    }

    /** No runner gives the map's empty page; a race without tracking keeps map and photos empty. */
    @Test
    public void emptyPages() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        MapFragment map = (MapFragment) Race.tab(main, 1);
        assertFalse(Race.shown(map.getView(), R.id.map_content));
        assertEquals(main.getString(R.string.non_acer_support_map_title), Race.text(map, R.id.no_content_title));
        // This stops the first race so that race "2" can start. tearDown then stops the second
        // one.
        Race.stop();

        main = Race.start("2");
        MapFragment other = (MapFragment) Race.tab(main, 1);
        Race.add(main, "1001", "");
        // The bib is the current runner, so the empty map page comes from the race itself and not
        // from a missing runner.
        assertEquals("1001", AppSettings.CURRENT_RUNNER_BIB);
        assertFalse(Race.shown(other.getView(), R.id.map_content));
        assertEquals(main.getString(R.string.non_acer_support_map_msg), Race.text(other, R.id.no_content_msg));
        PhotoListFragment photos = (PhotoListFragment) Race.tab(main, 2);
        assertEquals(main.getString(R.string.non_acer_support_photo_title), Race.text(photos, R.id.no_content_title));
    }

    /** Logged out the score tab offers the login; logged in it loads the results page and shares. */
    @Test
    public void scoreTabAndShare() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        ScoreFragment score = (ScoreFragment) Race.tab(main, 3);
        assertTrue(Race.shown(score.getView(), R.id.loginLayout));
        assertEquals(main.getString(R.string.my_score), Race.bar(main));

        Race.login("runner@example.com", "Runner2030");
        Race.tab(main, 0);
        score = (ScoreFragment) Race.tab(main, 3);
        WJSApp app = (WJSApp) main.getApplication();
        // The expected address is the runner link URL with the login token, product_id=1 and the
        // phone's info_language value appended as query parameters.
        assertEquals(ApiManager.GetRunnerLinkURL() + "?Token=" + app.ldata.token + "&product_id=1&info_language="
                + PhoneLanguage.getSendEBBGValue(), shadowOf((android.webkit.WebView) score.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(Race.shown(score.getView(), R.id.loginLayout));
        main.findViewById(R.id.race_share_btn).performClick();
        Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is the finish picture's address on the test server, carried in the
        // chooser's wrapped intent.
        assertEquals(StandInRunner.server.baseUrl() + "images/finish_1001.png",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Sharing the score without a finish picture gives the reminder, without a reply the no-network dialog. */
    @Test
    public void scoreShareWithoutPictureOrReply() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        Race.login("guest@example.com", "Guest2030");
        Race.tab(main, 3);
        ShadowAlertDialog.reset();
        main.findViewById(R.id.race_share_btn).performClick();
        // The guest account's share yields the reminder dialog, which the test title ties to a
        // missing finish picture.
        assertEquals(main.getString(R.string.dialog_reminder_content), shadowOf(Race.dialog()).getMessage());

        // stopServer returns a Runnable that restarts the server. The finally block runs it even
        // if the assertion fails, so later tests still have a server.
        Runnable restart = LoginViewTest.stopServer();
        try {
            ShadowAlertDialog.reset();
            main.findViewById(R.id.race_share_btn).performClick();
            assertEquals(main.getString(R.string.no_network_msg), shadowOf(Race.dialog()).getMessage());
        } finally {
            restart.run();
        }
    }

    /** The toolbar's title and controls per tab, with and without runners, and on a drawer page. */
    @Test
    public void toolbarFollowsTheTab() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        // Race.bar gives the toolbar as the title followed by the shown controls' names, as the
        // asserted strings show.
        assertEquals(main.getString(R.string.app_name) + " share", Race.bar(main));
        Race.tab(main, 1);
        assertEquals(main.getString(R.string.track_runners) + " add delete", Race.bar(main));
        // With no runner tracked, the delete button is disabled; it is enabled once a runner is
        // added.
        assertFalse(main.findViewById(R.id.delete_runner_btn).isEnabled());
        Race.tab(main, 2);
        assertEquals(main.getString(R.string.download_photos) + " add delete", Race.bar(main));
        Race.add(main, "1001", "");
        // With a runner added, the title text is empty and the runner spinner takes its place.
        assertEquals(" spinner add delete", Race.bar(main));
        assertTrue(main.findViewById(R.id.delete_runner_btn).isEnabled());
        Race.tab(main, 3);
        assertEquals(main.getString(R.string.my_score), Race.bar(main));

        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_race_news, 0);
        Wait.until(() -> true);
        assertEquals(main.getString(R.string.race_event_detail_news), Race.bar(main));
    }

    /** A status update that reaches the map and photo tabs before their views exist; the views then show the status. */
    @Test
    public void statusUpdateBeforeTheTabsViewIsMade() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        // Each tab is capped at CREATED, so its view has not been made when the broadcast arrives.
        // Raising the cap to STARTED then builds the view, and the empty-content view must be
        // visible, so the status is not lost.
        for (Fragment tab : new Fragment[] {new MapFragment(), new PhotoListFragment()}) {
            main.getSupportFragmentManager().beginTransaction().add(tab, null)
                    .setMaxLifecycle(tab, Lifecycle.State.CREATED).commitNow();
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Update_status"));
            Wait.until(() -> true);
            main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(tab, Lifecycle.State.STARTED).commitNow();
            assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.empty_content_view).getVisibility());
        }
    }

    /** A touch with its pointers at these x, y pairs, each pointer's id its index. */
    private static MotionEvent touch(int action, float... xy) {
        // Pairs in xy become pointers; an odd trailing value is dropped by the integer division.
        // For example, (10, 10, 60, 10) gives two pointers, at (10, 10) and (60, 10).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now. Meta state, button state, device, edge flags,
        // source and flags are zero, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The route map (MyImageView) on the main screen. */
    private static MyImageView routeMap(RaceDrawerActivity main) {
        // commitNow makes the route fragment's view exist before route_map is looked up.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new RouteFragment()).commitNow();
        Wait.until(() -> true);
        return main.findViewById(R.id.route_map);
    }

    /** Two fingers moved apart to twice their distance zoom the map twice as far. */
    @Test
    public void pinchZoomsTheRouteMap() throws Exception {
        MyImageView map = routeMap(Race.start("1"));
        float[] scale = new float[9];
        map.getImageMatrix().getValues(scale);
        // Entry 0 of the matrix values is the x scale.
        float before = scale[0];
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // The pointer index 1 is packed into the action bits, marking the second finger as the one
        // that went down.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 60, 10));
        // The fingers start 50 px apart (10 to 60) and end 100 px apart (10 to 110). That ratio of
        // 2 is why the scale is expected to double.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 110, 10));
        map.getImageMatrix().getValues(scale);
        assertEquals(2 * before, scale[0], 0.001f);
    }

    /** A tap on a station of the route map, below the toolbar, as the window hands it down, opens that station. */
    @Test
    public void tapOnRouteMapBelowTheToolbarOpensTheStation() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        MyImageView map = routeMap(main);
        ((android.widget.Spinner) main.findViewById(R.id.spinner_station)).setSelection(2);
        Wait.until(() -> true);
        // Image coordinates scale with the screen density relative to 480 dpi; at 480 dpi the
        // factor is 1.
        float dpi = map.getResources().getDisplayMetrics().densityDpi / 480f;
        float[] start = {1100 * dpi, 1300 * dpi};
        // The point is mapped from image coordinates to view coordinates through the map's current
        // matrix.
        map.getImageMatrix().mapPoints(start);
        int[] window = new int[2];
        map.getLocationInWindow(window);
        // The map must sit below the toolbar, with a nonzero window y. Otherwise window and view
        // coordinates would agree, and the test could not tell them apart.
        assertTrue(window[1] > 0);
        MotionEvent tap = touch(MotionEvent.ACTION_DOWN, start[0] + window[0], start[1] + window[1]);
        // The event is built at window coordinates, then shifted by the view's position the way
        // ViewGroup dispatch does, leaving its x and y local to the view.
        tap.offsetLocation(-window[0], -window[1]);
        // Resetting makes getLatestDialog refer only to a dialog opened by this tap.
        ShadowDialog.reset();
        map.dispatchTouchEvent(tap);
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Station 2 was chosen in the spinner above, and the dialog's text must name that station.
        assertEquals("起點" + main.getString(R.string.station),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.route_dialog_tv)).getText().toString());
    }
}
