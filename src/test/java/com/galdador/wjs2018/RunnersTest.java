/*
 * Drives the race main screen through the Race helper to check how followed runners are added,
 * refused, deleted, picked in the toolbar spinner and brought back on a later start. Each test
 * opens the screen with Race.start, and tearDown closes it with Race.stop. Rows that some tests
 * insert straight into the "runner" table through the content resolver before the start play the
 * part of runners followed in an earlier run. Two shared checks carry most assertions: followed
 * compares the spinner, the table rows, AppSettings.CURRENT_RUNNER_BIB and the spinner's
 * selection, and subscribed polls the server's subscription list for Race.TOKEN. Replies that
 * arrive in the background are awaited with Wait.until, which idles the main looper until its
 * condition holds or ten seconds pass.
 */
package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.db.DbConstants;
import com.galdador.acermarathon.map.MapFragment;
import com.galdador.acermarathon.photo.PhotoListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInRunner;

/** Following runners: adding, deleting and picking them in the toolbar, and their coming back. */
@RunWith(StandInRunner.class)
public class RunnersTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so no screen started by one test
        // is still open in the next.
        Race.stop();
    }

    private static void subscribed(String... bibs) {
        // Polled rather than asserted once because the subscription reaches the server in the
        // background; the list must equal the bibs in the same order, so a call with no bibs waits
        // for an empty list.
        Wait.until(() -> Arrays.asList(bibs).equals(StandInRunner.server.subscriptions(Race.TOKEN)));
    }

    /** The spinner's and the runner table's bibs, and the runner selected. */
    private static void followed(RaceDrawerActivity main, String current, String... bibs) {
        // All four places must agree: the spinner and the table hold the bibs in the given order,
        // while the stored current bib and the spinner's selected item both equal current, which
        // for a runner added with a name is the bib, a dash and the name.
        List<String> list = Arrays.asList(bibs);
        assertEquals(list, Race.spinnerBibs(main));
        assertEquals(list, Race.rows(main));
        assertEquals(current, AppSettings.CURRENT_RUNNER_BIB);
        assertEquals(current, ((Spinner) main.findViewById(R.id.runner_spinner)).getSelectedItem());
    }

    /** The add button on the map tab and on the photo tab: looked up, stored, subscribed, shown. */
    @Test
    public void addRunnerFromMapAndPhotoTabs() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        MapFragment map = (MapFragment) Race.tab(main, 1);
        Race.add(main, "1001", "");
        assertEquals(main.getString(R.string.add_runner_msg), ShadowToast.getTextOfLatestToast());
        followed(main, "1001", "1001");
        subscribed("1001");
        // The map shows the runner just added, so an add also makes that runner the current one;
        // its race time here is 3:28:45.
        assertEquals("3:28:45", Race.text(map, R.id.race_time));
        assertEquals(4, CacheOri.getCache(main).getRunner("", "1001").mPhotoThumbnail.size());

        PhotoListFragment photos = (PhotoListFragment) Race.tab(main, 2);
        // Added with a name from the photo tab: the spinner label and current bib become "1002-"
        // plus the name, while the subscription list holds only the plain bibs "1001" and "1002".
        Race.add(main, "1002", "王小明");
        followed(main, "1002-王小明", "1001", "1002-王小明");
        subscribed("1001", "1002");
        assertEquals("2", Race.text(photos, R.id.photo_count));
    }

    /** An empty bib, a dash alone, one with a space, one already followed and one the server does not know. */
    @Test
    public void bibsThatAreNotAdded() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        Race.tab(main, 1);
        // Three malformed bibs (empty, a lone dash, an inner space) each get bib_not_found, even
        // when a name is given.
        Race.add(main, "", "林美華");
        assertEquals(main.getString(R.string.bib_not_found), ShadowToast.getTextOfLatestToast());
        Race.add(main, "-", "");
        assertEquals(main.getString(R.string.bib_not_found), ShadowToast.getTextOfLatestToast());
        Race.add(main, "10 01", "");
        assertEquals(main.getString(R.string.bib_not_found), ShadowToast.getTextOfLatestToast());
        Race.add(main, "1001", "");
        // The second add of 1001 carries a different name and is still refused as alreadyadd, so
        // duplicates are found by bib, not by label.
        Race.add(main, "1001", "Mei");
        assertEquals(main.getString(R.string.alreadyadd), ShadowToast.getTextOfLatestToast());
        // A well-formed bib that is not found gets a different message, bib_number_not_found; by
        // the end only the one good add of 1001 remains.
        Race.add(main, "9999", "");
        assertEquals(main.getString(R.string.bib_number_not_found), ShadowToast.getTextOfLatestToast());
        followed(main, "1001", "1001");
    }

    /** A second main screen (as a notification opens one) closed again: the first adds runners as before. */
    @Test
    public void addRunnerAfterASecondScreenHasClosed() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        Race.tab(main, 1);
        // The first screen's controller is kept because after Race.launch, Race.controller refers
        // to the second screen; it is set back at 132 so later helpers act on the first.
        ActivityController<RaceDrawerActivity> first = Race.controller;
        // Order of steps: first screen paused and stopped, second created and paused, first
        // restarted and resumed, second stopped and destroyed.
        first.pause().stop();
        Race.tab(Race.launch(), 1);
        Race.controller.pause();
        first.restart().resume();
        Race.controller.stop().destroy();
        Race.controller = first;
        Race.tab(main, 1);
        Race.add(main, "1001", "");
        assertEquals(main.getString(R.string.add_runner_msg), ShadowToast.getTextOfLatestToast());
        followed(main, "1001", "1001");
    }

    /** Photo replies change only photos: the map's mileage stays, and a refused one keeps the photos stored before. */
    @Test
    public void photoRepliesKeepMileageAndStoredPhotos() throws Exception {
        // Every listed column gets an empty string and only the bib and a bracketed thumbnail list
        // carry values; inserted before Race.start, the row is loaded as a runner already
        // followed.
        ContentValues row = new ContentValues();
        for (String column : new String[] {"event_id", "user_uuid", "runner_id", "finish_time", "pace_type",
                "time_now", "time_next_est", "time_finish_est"}) {
            row.put(column, "");
        }
        row.put("runner_bib", "8001");
        row.put("runner_photo_thumb", "[8001_1_s.png]");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DbConstants.getDbUri("runner"), row);
        RaceDrawerActivity main = Race.start("1");
        Race.tab(main, 2);
        Race.add(main, "1001", "");
        assertEquals("Gun Time", CacheOri.getCache(main).getRunner("", "1001").total_mileage);

        // Collects the Cache_key extra of each "Update_photo" local broadcast; it is registered
        // before pick so the broadcast caused by picking 8001 cannot be missed.
        List<String> updated = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.add(intent.getStringExtra("Cache_key"));
            }
        }, new IntentFilter("Update_photo"));
        pick(main, "8001");
        Wait.until(() -> updated.contains("_8001"));
        // After the reply, the cached thumbnails still equal the single name stored in the row,
        // without its brackets.
        assertEquals(List.of("8001_1_s.png"), CacheOri.getCache(main).getRunner("", "8001").mPhotoThumbnail);
    }

    /** Ten followed runners (nine in the table from before, one added) disable the add button. */
    @Test
    public void tenRunnersAtMost() throws Exception {
        // Nine rows with bibs "3001" to "3009" ("300" + i for i = 1 to 9), so one more add reaches
        // ten.
        for (int i = 1; i <= 9; i++) {
            ContentValues row = new ContentValues();
            for (String column : new String[] {"event_id", "user_uuid", "runner_id", "finish_time", "pace_type",
                    "time_now", "time_next_est", "time_finish_est"}) {
                row.put(column, "");
            }
            row.put("runner_bib", "300" + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(DbConstants.getDbUri("runner"), row);
        }
        RaceDrawerActivity main = Race.start("1");
        Race.tab(main, 1);
        View add = main.findViewById(R.id.add_runner_btn);
        // The table is read in the background, so the nine spinner entries are awaited; at nine
        // the add button is still enabled.
        Wait.until(() -> Race.spinnerBibs(main).size() == 9);
        assertTrue(add.isEnabled());
        Race.add(main, "1001", "");
        assertEquals(10, Race.rows(main).size());
        assertFalse(add.isEnabled());
        // Deleting any row (position 3 here) brings the count back to nine and enables the button
        // again.
        Race.delete(main, 3);
        assertTrue(add.isEnabled());
    }

    /** Ticked runners go from the spinner, cache, table and disk; the rest stay subscribed. */
    @Test
    public void deleteRunners() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        MapFragment map = (MapFragment) Race.tab(main, 1);
        Race.add(main, "1001", "");
        Race.add(main, "1002", "");
        // The folder name is an underscore plus the Base64 of the bib without line breaks: "1002"
        // gives "_MTAwMg==". The test makes it so the delete can be seen removing it from disk.
        File thumbs = new File(main.getFilesDir(), "_" + Base64.encodeToString("1002".getBytes(), Base64.NO_WRAP));
        // mkdirs returns true only when it created the folder, so this also proves it was not
        // there before.
        assertTrue(thumbs.mkdirs());

        // Race.delete takes a row position: 1 is 1002, leaving 1001 as the only and current
        // runner, with the map back to 3:28:45.
        Race.delete(main, 1);
        followed(main, "1001", "1001");
        subscribed("1001");
        assertNull(CacheOri.getCache(main).getRunner("", "1002"));
        // Removal from disk happens in the background, so it is awaited.
        Wait.until(() -> !thumbs.exists());
        assertEquals("3:28:45", Race.text(map, R.id.race_time));

        // Deleting the last runner leaves no subscription, an empty current bib, no rows, a
        // disabled delete button and the map content hidden.
        Race.delete(main, 0);
        subscribed();
        assertEquals("", AppSettings.CURRENT_RUNNER_BIB);
        assertEquals(List.of(), Race.rows(main));
        assertFalse(main.findViewById(R.id.delete_runner_btn).isEnabled());
        assertFalse(Race.shown(map.getView(), R.id.map_content));
    }

    /**
     * Selects by position, the bib's index in the spinner's list, so the bib must already be
     * followed (indexOf gives -1 otherwise); a touch-down is dispatched first, then the stored
     * current bib is awaited.
     */
    private static void pick(RaceDrawerActivity main, String bib) {
        Spinner spinner = main.findViewById(R.id.runner_spinner);
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(Race.spinnerBibs(main).indexOf(bib));
        Wait.until(() -> bib.equals(AppSettings.CURRENT_RUNNER_BIB));
    }

    /** The spinner's runner is the one the map tab shows and the photo tab fetches photos for. */
    @Test
    public void pickRunnerInSpinner() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        MapFragment map = (MapFragment) Race.tab(main, 1);
        Race.add(main, "1001", "");
        Race.add(main, "1002", "");
        // After two adds the map shows the last one, 1002, at 2:10:32; picking 1001 must bring
        // back 3:28:45.
        assertEquals("2:10:32", Race.text(map, R.id.race_time));

        pick(main, "1001");
        Wait.until(() -> "3:28:45".equals(Race.text(map, R.id.race_time)));
        assertEquals("1001", Race.text(map, R.id.runner_id));

        PhotoListFragment photos = (PhotoListFragment) Race.tab(main, 2);
        // Clearing 1002's cached thumbnails first means a count of 2 can only come from a new
        // fetch made for the picked runner.
        CacheOri.getCache(main).getRunner("", "1002").mPhotoThumbnail.clear();
        pick(main, "1002");
        Wait.until(() -> "2".equals(Race.text(photos, R.id.photo_count)));
    }

    /** The next start, in a new process or the same one, brings the table's runners back. */
    @Test
    public void followedRunnersComeBackAtNextStart() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        Race.tab(main, 1);
        Race.add(main, "1001", "");
        Race.add(main, "1002", "");
        Race.stop();

        RaceDrawerActivity again = Race.start("1");
        MapFragment map = (MapFragment) Race.tab(again, 1);
        // The last runner added, 1002, comes back as current, and its race time reappears on the
        // map.
        Wait.until(() -> "1002".equals(AppSettings.CURRENT_RUNNER_BIB));
        followed(again, "1002", "1001", "1002");
        Wait.until(() -> "2:10:32".equals(Race.text(map, R.id.race_time)));
        Race.stop();

        // Race.launch opens the screen again after Race.stop without Race.start; the two runners
        // are awaited before the add so 7001 is appended after them and becomes current.
        RaceDrawerActivity warm = Race.launch();
        Race.tab(warm, 1);
        Wait.until(() -> Race.spinnerBibs(warm).size() == 2);
        Race.add(warm, "7001", "");
        followed(warm, "7001", "1001", "1002", "7001");
    }
}
