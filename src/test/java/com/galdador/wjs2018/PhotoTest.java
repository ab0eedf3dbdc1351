package com.galdador.wjs2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.data.Runner;
import com.galdador.acermarathon.photo.PhotoListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import standin.StandInRunner;

/** The photo tab: the runner's thumbnails, refreshing them, a photo opened, saved and shared behind the ID check. */
@RunWith(StandInRunner.class)
public class PhotoTest {

    @After
    public void tearDown() {
        Race.stop();
    }

    private static byte[] served(String image) throws Exception {
        // The path is relative to the directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs", "server", "data", "images", image));
    }

    /**
     * A missing or unreadable file counts as not matching rather than throwing, so this can be
     * polled before the file is written.
     */
    private static boolean holds(File file, byte[] bytes) {
        try {
            return Arrays.equals(bytes, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    private static GridView grid(PhotoListFragment photos) {
        return photos.getView().findViewById(R.id.photo_list);
    }

    /** The runner added on the photo tab, its thumbnails shown. */
    private static PhotoListFragment photos(RaceDrawerActivity main, String bib, String name, int count) {
        PhotoListFragment photos = (PhotoListFragment) Race.tab(main, 2);
        Race.add(main, bib, name);
        GridView grid = grid(photos);
        Wait.until(() -> grid.getChildCount() == count);
        return photos;
    }

    /** The thumbnail at this place tapped; returns once the original is in the temp file and the loading dialog closed. */
    private static PhotoListFragment open(RaceDrawerActivity main, PhotoListFragment photos, int index, String original) throws Exception {
        GridView grid = grid(photos);
        grid.performItemClick(grid.getChildAt(index), index, 0);
        byte[] bytes = served(original);
        // The temp file is named .jpg but must hold exactly the served PNG's bytes. The wait also
        // needs the loading dialog closed before the detail is checked.
        Wait.until(() -> holds(new File(main.getApplicationInfo().dataDir, "temp.jpg"), bytes)
                && !ShadowDialog.getLatestDialog().isShowing());
        return photos;
    }

    /** The toolbar's download or share button tapped and the ID-number dialog it opens answered. */
    private static AlertDialog answerId(RaceDrawerActivity main, int button, String idNumber) {
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        main.findViewById(button).performClick();
        AlertDialog dialog = Race.dialog();
        assertEquals(main.getString(R.string.dl_photo_title), shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.dl_photo_id)).setText(idNumber);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The pull on the grid as SwipeRefreshLayout ends it: its spinner on and the app's listener told. */
    private static SwipeRefreshLayout pull(PhotoListFragment photos) throws Exception {
        SwipeRefreshLayout swipe = photos.getView().findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout calls its listener only from its own drag gesture, so the test reads
        // the private field mListener and calls it directly. This depends on the library keeping
        // that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on first, as the layout does before it tells the listener. The
        // wait below then shows the app switching it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Wait.until(() -> !swipe.isRefreshing());
        return swipe;
    }

    private static File[] gallery() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WJS").listFiles();
        // listFiles gives null when the folder was never made. An empty array lets the checks read
        // a length of 0 when nothing was saved.
        return files == null ? new File[0] : files;
    }

    /** Bib and name, count, and the thumbnails in two columns, downloaded, shown and kept in the runner's folder. */
    @Test
    public void photoTabShowsTheRunnersThumbnails() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        PhotoListFragment photos = photos(main, "1002", "王小明", 2);
        assertEquals("1002\n王小明", Race.text(photos, R.id.runner_id));
        assertEquals("2", Race.text(photos, R.id.photo_count));
        assertEquals(main.getString(R.string.photos), Race.text(photos, R.id.photo_unit));
        assertTrue(Race.shown(photos.getView(), R.id.photo_info));
        assertEquals(2, grid(photos).getNumColumns());
        // The runner's folder is "_" followed by the Base64 of bib, "-" and name in UTF-8, with no
        // line breaks.
        File folder = new File(main.getFilesDir(), "_" + Base64.encodeToString("1002-王小明".getBytes("UTF-8"), Base64.NO_WRAP));
        for (int i = 0; i < 2; i++) {
            ImageView thumb = grid(photos).getChildAt(i).findViewById(R.id.thumb);
            Wait.until(() -> thumb.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 200);
            // Grid places start at 0, but file numbers start at 1, so place 0 is
            // photo_1002_1_s.png.
            File kept = new File(folder, "photo_1002_" + (i + 1) + "_s.png");
            Wait.until(() -> kept.length() > 0);
        }
    }

    /** No runner, and a runner the server has no photos of: the empty page. */
    @Test
    public void emptyPageWithoutRunnerOrPhotos() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        PhotoListFragment photos = (PhotoListFragment) Race.tab(main, 2);
        assertTrue(Race.shown(photos.getView(), R.id.empty_content_view));
        assertEquals(main.getString(R.string.no_content_photo_title), Race.text(photos, R.id.no_content_title));

        Race.add(main, "2001", "");
        assertEquals("2001", AppSettings.CURRENT_RUNNER_BIB);
        assertTrue(Race.shown(photos.getView(), R.id.empty_content_view));
        assertFalse(Race.shown(photos.getView(), R.id.photo_info));
        assertEquals(main.getString(R.string.no_content_photo_msg), Race.text(photos, R.id.no_content_msg));
    }

    /** Pulling asks the server again; offline it gives the no-network dialog; the spinner stops either way. */
    @Test
    public void pullToRefresh() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        PhotoListFragment photos = photos(main, "1002", "", 2);
        // The list as fetched before the second photo was up.
        Runner runner = CacheOri.getCache(main).getRunner("", "1002");
        // Both lists lose their second entry, which leaves the runner as it was before the second
        // photo was fetched. The pull passes only if it brings both back.
        runner.mPhotoThumbnail.remove(1);
        runner.mPhotoOriginal.remove(1);
        pull(photos);
        assertEquals(2, grid(photos).getAdapter().getCount());
        assertEquals(2, runner.mPhotoOriginal.size());

        Race.offline(main);
        ShadowAlertDialog.reset();
        pull(photos);
        assertEquals(main.getString(R.string.no_network_title), shadowOf(Race.dialog()).getTitle());
    }

    /** A refresh the server does not answer keeps the photos shown. */
    @Test
    public void failedRefreshKeepsThePhotos() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        PhotoListFragment photos = photos(main, "1001", "", 4);
        Runnable restart = LoginViewTest.stopServer();
        try {
            pull(photos);
        } finally {
            restart.run();
        }
        // After the failed refresh the count stays at 4. The earlier list is neither cleared nor
        // replaced.
        assertEquals(4, grid(photos).getAdapter().getCount());
        assertEquals("4", Race.text(photos, R.id.photo_count));
        assertTrue(Race.shown(photos.getView(), R.id.photo_info));
    }

    /** A thumbnail tapped: the original in the WebView and the temp file, download and share in the toolbar; Back closes it. */
    @Test
    public void photoDetailAndBack() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        // Place 1 in the grid is the second photo, photo_1001_2.png.
        PhotoListFragment photos = open(main, photos(main, "1001", "", 4), 1, "photo_1001_2.png");
        assertTrue(Race.shown(photos.getView(), R.id.photo_detail_layout));
        WebView web = photos.getView().findViewById(R.id.photo_detail_2);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(
                "background-image:url(" + StandInRunner.server.baseUrl() + "images/photo_1001_2.png)"));
        assertEquals(main.getString(R.string.download_photos) + " download share", Race.bar(main));

        // Back first closes the detail and keeps the photo tab open, with its list and toolbar
        // back.
        main.onBackPressed();
        assertFalse(Race.shown(photos.getView(), R.id.photo_detail_layout));
        assertEquals(" spinner add delete", Race.bar(main));
        assertTrue(Race.shown(photos.getView(), R.id.photo_list));
    }

    /** Download: the ID number asked once, accepted and kept for the bib; the photo saved to the gallery folder. */
    @Test
    public void downloadAfterTheIdCheck() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        open(main, photos(main, "1001", "", 4), 2, "photo_1001_3.png");
        answerId(main, R.id.photo_download_btn, "a123456789");
        byte[] original = served("photo_1001_3.png");
        Wait.until(() -> gallery().length == 1 && holds(gallery()[0], original)
                && main.getString(R.string.photo_save).equals(ShadowToast.getTextOfLatestToast()));
        // The ID number is kept as typed, in the "SAVE" preferences, under the bib followed by
        // "id": "1001id".
        assertEquals("a123456789", main.getSharedPreferences("SAVE", 0).getString("1001id", ""));
    }

    /** A wrong ID number: its toast, the dialog again, nothing kept or saved. */
    @Test
    public void refusedIdNumber() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        open(main, photos(main, "1001", "", 4), 0, "photo_1001_1.png");
        // This number is refused for bib 1001 but accepted for 1002 in the share test. The check
        // depends on the bib.
        AlertDialog first = answerId(main, R.id.photo_download_btn, "B223456789");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.dl_photo_fail), ShadowToast.getTextOfLatestToast());
        AlertDialog again = Race.dialog();
        // A new dialog has to open. The first one left showing would fail here.
        assertNotSame(first, again);
        assertEquals(main.getString(R.string.dl_photo_title), shadowOf(again).getTitle());
        assertEquals("", main.getSharedPreferences("SAVE", 0).getString("1001id", ""));
        assertEquals(0, gallery().length);
    }

    /** Storage permission denied at start: downloading after the ID check gives its dialog and saves nothing. */
    @Test
    public void downloadWithoutStoragePermission() throws Exception {
        RaceDrawerActivity main = Race.start("1", false);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The permission asked at start is answered with a denial, as from the user.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        open(main, photos(main, "1001", "", 4), 0, "photo_1001_1.png");
        answerId(main, R.id.photo_download_btn, "A123456789");
        assertEquals(main.getString(R.string.no_write_permission_msg), shadowOf(Race.dialog()).getMessage());
        assertEquals(0, gallery().length);
    }

    /** Share: the same ID check, then the share chooser with the photo's address. */
    @Test
    public void shareAfterTheIdCheck() throws Exception {
        RaceDrawerActivity main = Race.start("1");
        open(main, photos(main, "1002", "王小明", 2), 1, "photo_1002_2.png");
        answerId(main, R.id.race_share_btn, "B223456789");
        Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(StandInRunner.server.baseUrl() + "images/photo_1002_2.png", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
