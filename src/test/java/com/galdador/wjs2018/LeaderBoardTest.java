package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.data.CacheOri;
import com.galdador.acermarathon.data.Runner;
import com.galdador.acermarathon.tool.SharePreferenceUtility;
import com.galdador.wjs2018.leaderboard.FacebookLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInRunner;

/** The leaderboard page (drawer item): the board, the runner-ID label, the FacebookLogin activity and the finish-photo share. */
@RunWith(StandInRunner.class)
@Config(shadows = FacebookEdge.ShadowGraphRequest.class)
public class LeaderBoardTest {

    private RaceDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        StandInRunner.server.reset();
        // CacheOri's singleton (its runner cache and bib list) would outlive this test's runner table.
        Field cache = CacheOri.class.getDeclaredField("mInstance");
        cache.setAccessible(true);
        cache.set(null, null);
        // Clears a Facebook token left by an earlier test. It also sets up the SDK before the main
        // screen starts.
        FacebookEdge.signIn(null);
        main = RacePagesTest.main();
        // Granted at install on a phone (Facebook's dialogs check it); Robolectric grants nothing by itself.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Drains every start the main screen made while starting, plain or for result. Later
        // checks then see only this test's starts. The empty body is intended.
        while (shadowOf(main).getNextStartedActivity() != null || shadowOf(main).getNextStartedActivityForResult() != null) {
        }
    }

    /** Opens the page and logs in through its login view; waits for the board. */
    private void board(String account, String password) {
        RacePagesTest.open(main, R.id.nav_race_leaderboard);
        ((EditText) main.findViewById(R.id.emailBox)).setText(account);
        ((EditText) main.findViewById(R.id.PasswordBox)).setText(password);
        main.findViewById(R.id.btn_login).performClick();
        // Fails at Wait's limit if the login is refused.
        Wait.until(() -> main.findViewById(R.id.layout_has_friend).isShown());
    }

    /** Follows these bibs one by one, as the map tab's add dialog does, until each is in the runner table. */
    private void follow(String... bibs) {
        CacheOri cache = CacheOri.getCache(main);
        for (String bib : bibs) {
            // Adding is asynchronous. The count is taken before each add and waited past, so bibs
            // go one at a time.
            int before = cache.queryRunnersFromDbSync().size();
            cache.addRunner(new Runner(AppSettings.CURRENT_EVENTID, bib));
            Wait.until(() -> cache.queryRunnersFromDbSync().size() > before);
        }
    }

    /** The board's rows: a section title, or "index name record". */
    private List<String> rows() {
        ListView list = main.findViewById(R.id.listview_friend);
        List<String> rows = new ArrayList<>();
        // With no adapter yet, the result is an empty list. Passing a null convertView inflates a
        // fresh row each time.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView race = row.findViewById(R.id.tv_race);
            // A row whose tv_race is visible is a section title. Any other row is its three texts
            // joined by spaces, and the record text may itself hold a newline.
            rows.add(race.getVisibility() == View.VISIBLE ? race.getText().toString() : ((TextView) row.findViewById(R.id.btn_index)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tv_name)).getText() + " " + ((TextView) row.findViewById(R.id.tv_record)).getText());
        }
        return rows;
    }

    /** Pulls the list down as a finger would; the spinner's animation is ended as its last frame would (Robolectric draws no frames). */
    private void pull() throws Exception {
        ViewGroup swipe = main.findViewById(R.id.layout_swipe);
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y. Down at 10, a small move to start the drag, a long move
        // to 900, then release there, all at the swipe's horizontal centre.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], swipe.getWidth() / 2f, e[1], 0));
        }
        // The spinner is whichever child of the swipe layout is not the board. Its index is found
        // from child 0's id rather than assumed.
        View spinner = swipe.getChildAt(swipe.getChildAt(0).getId() == R.id.layout_has_friend ? 1 : 0);
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    private void assertEmptyPage() {
        assertTrue(main.findViewById(R.id.emptyview).isShown());
        assertEquals(main.getString(R.string.no_info_available), RacePagesTest.text(main, R.id.no_content_title));
        // The drawable is identified by the resource it was created from.
        assertEquals(R.drawable.ic_norank, shadowOf(main.findViewById(R.id.no_content_icon).getBackground()).getCreatedFromResId());
    }

    /** Taps the switch label and answers the runner-ID dialog with this ID. */
    private void enterId(String id) {
        main.findViewById(R.id.layout_switch_runner).performClick();
        // The click shows the dialog at once. Checking its title makes any other dialog fail here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.user_type_id), shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.edt_id)).setText(id);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the app's next dialog, answers it with this button and returns its message. */
    private String answer(int button) {
        // The dialog shown before is captured so the wait needs a new one, not one left on screen
        // earlier.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != last && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Wait.until(() -> !dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the page to start this activity and returns its intent. */
    private ShadowActivity.IntentForResult started(Class<?> activity) {
        // Peeking waits without consuming; the start is taken only once it is there. Only starts
        // for result are seen.
        Wait.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private String pref(String key) {
        // A key never written gives the text "null", as in cancelledFacebookLoginKeepsNothing. A
        // key written as empty gives "".
        return String.valueOf(main.getSharedPreferences("share_preference", 0).getAll().get(key));
    }

    /** The share button's colour; 0 until the page's thread has set one. */
    private int shareColour() {
        ColorDrawable background = (ColorDrawable) main.findViewById(R.id.btn_share).getBackground();
        // 0 cannot be confused with the opaque colours the page sets, e.g. 0xFFCCCCCC.
        return background == null ? 0 : background.getColor();
    }

    /** Logged out the page offers the login; logging in there shows the board. */
    @Test
    public void pageAsksForLoginThenShowsTheBoard() {
        RacePagesTest.open(main, R.id.nav_race_leaderboard);
        assertEquals(main.getString(R.string.race_leaderboard), RacePagesTest.title(main));
        assertTrue(main.findViewById(R.id.loginLayout).isShown());
        assertFalse(main.findViewById(R.id.layout_has_friend).isShown());
        board("runner@example.com", "Runner2030");
        assertFalse(main.findViewById(R.id.loginLayout).isShown());
        assertTrue(main.findViewById(R.id.layout_switch_runner).isShown());
    }

    /** The followed runners in their sections; pulling the list down asks again. */
    @Test
    public void boardShowsFollowedRunnersBySectionAndPullRefreshes() throws Exception {
        // Followed in mixed order. The board groups runners by section, 42K first, and numbers
        // each section from 1.
        follow("1001", "7001", "2001");
        board("runner@example.com", "Runner2030");
        Wait.until(() -> !rows().isEmpty());
        assertEquals(Arrays.asList("42K", "1 林美華 國籍 TWN\n距離 42.195K | 時間 3:28:45", "10K",
                "1 黃淑芬 國籍 TWN\n距離 7K | 時間 0:38:20", "2 Sato Yuki 國籍 JPN\n距離 7K | 時間 0:39:05"), rows());

        follow("1002");
        // 1002 was followed after the first load, so it shows only after the pull, as the second
        // 42K row.
        pull();
        Wait.until(() -> rows().size() == 6);
        assertEquals("2 王小明 國籍 TWN\n距離 25K | 時間 2:10:32", rows().get(2));
    }

    /** A runner no longer followed leaves the board at the next pull: each load starts from the runner table afresh. */
    @Test
    public void unfollowedRunnerLeavesTheBoardOnRefresh() throws Exception {
        follow("1001", "7001");
        board("runner@example.com", "Runner2030");
        Wait.until(() -> rows().size() == 4);
        CacheOri.getCache(main).removeRunner(AppSettings.CURRENT_EVENTID, new ArrayList<>(Arrays.asList("7001")));
        pull();
        Wait.until(() -> rows().size() == 2);
        assertEquals(Arrays.asList("42K", "1 林美華 國籍 TWN\n距離 42.195K | 時間 3:28:45"), rows());
    }

    /** Nobody followed, or followed runners but no answer: the empty page. */
    @Test
    public void emptyPageWithoutRunnersOrAnswer() {
        board("runner@example.com", "Runner2030");
        assertEmptyPage();

        follow("1001");
        Runnable restart = LoginViewTest.stopServer();
        try {
            RacePagesTest.open(main, R.id.nav_race_leaderboard);
            // With no answer there is no event to wait for. A fixed second of real time passes,
            // then the empty page must still be there.
            long end = System.currentTimeMillis() + 1000;
            Wait.until(() -> System.currentTimeMillis() > end);
            assertEmptyPage();
        } finally {
            restart.run();
        }
    }

    /** The label asks for the runner ID, keeps it, checks the runner and starts the Facebook login. */
    @Test
    public void switchLabelKeepsRunnerIdAndStartsFacebookLogin() {
        board("runner@example.com", "Runner2030");
        assertEquals(main.getString(R.string.switch_runner), RacePagesTest.text(main, R.id.layout_switch_runner));
        enterId("A123456789");
        started(FacebookLogin.class);
        assertEquals("A123456789", pref("user_id"));
        assertEquals("true", pref("is_runner"));
        assertTrue(main.findViewById(R.id.layout_auto_post).isShown());
    }

    /** FacebookLogin: the SDK's read login, then the /me id and the token are kept and it returns OK. */
    @Test
    public void facebookLoginKeepsIdAndToken() throws Exception {
        board("runner@example.com", "Runner2030");
        enterId("A123456789");
        Intent intent = started(FacebookLogin.class).intent;
        FacebookEdge.me = new JSONObject().put("id", "100000000000003");
        FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class, intent).setup().get();
        // me is set before the login, since the /me callback reads it.
        FacebookEdge.answerLogin(login, "100000000000003");
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("100000000000003", pref("facebook_id"));
        assertEquals("token-100000000000003", pref("auto_post_token"));
        assertEquals("true", pref("facebook_login"));
    }

    /** Cancelling Facebook's login screen: its toast, RESULT_CANCELED, nothing kept. */
    @Test
    public void cancelledFacebookLoginKeepsNothing() {
        board("runner@example.com", "Runner2030");
        enterId("A123456789");
        FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class, started(FacebookLogin.class).intent).setup().get();
        // Cancels the SDK's login screen that FacebookLogin started during setup. No data comes
        // back.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("null", pref("facebook_id"));
        assertEquals("null", pref("facebook_login"));
    }

    /** An empty ID fails; after the failure dialog the label offers Facebook, which it then starts outside runner mode. */
    @Test
    public void emptyIdFailsAndLabelOffersFacebook() {
        board("runner@example.com", "Runner2030");
        // With an empty ID, nothing stands between the two strings of the message.
        enterId("");
        assertEquals(main.getString(R.string.the_runner) + main.getString(R.string.the_runner_no_information), answer(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(main.getString(R.string.without_connect_facebook), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.connect_fb), RacePagesTest.text(main, R.id.layout_switch_runner));
        main.findViewById(R.id.layout_switch_runner).performClick();
        started(FacebookLogin.class);
        assertEquals("false", pref("is_runner"));
    }

    /** An ID the runner check does not know: the failure dialog with the ID, back to non-runner, no Facebook login. */
    @Test
    public void unknownRunnerIdFails() {
        board("walker@example.com", "Walker2030");
        enterId("E123456789");
        assertEquals(main.getString(R.string.the_runner) + "E123456789" + main.getString(R.string.the_runner_no_information),
                answer(AlertDialog.BUTTON_NEUTRAL));
        assertEquals("false", pref("is_runner"));
        // The ID is kept as empty, not removed, so "" and not "null".
        assertEquals("", pref("user_id"));
        assertEquals(main.getString(R.string.connect_fb), RacePagesTest.text(main, R.id.layout_switch_runner));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The check asks for the ID entered, not the account's own: a known runner's ID is taken from another account. */
    @Test
    public void enteredRunnerIdIsChecked() {
        board("walker@example.com", "Walker2030");
        enterId("A123456789");
        started(FacebookLogin.class);
        assertEquals("true", pref("is_runner"));
    }

    /** A 7K runner has no auto-post panel. */
    @Test
    public void sevenKRunnerHidesAutoPost() {
        board("sato@example.com", "Sato2030");
        // The panel shows before the check. It hides only once the check finds a 7K runner, hence
        // the wait.
        assertTrue(main.findViewById(R.id.layout_auto_post).isShown());
        enterId("C123456780");
        started(FacebookLogin.class);
        Wait.until(() -> !main.findViewById(R.id.layout_auto_post).isShown());
        assertEquals("true", pref("is_7K_runner"));
    }

    /** An ID whose account already has a Facebook id: asked first; cancel leaves runner mode, OK starts the login. */
    @Test
    public void linkedFacebookIdAsksFirst() throws Exception {
        // Already signed in, so btn_fblogin logs in without the SDK's login screen, and /me
        // answers with this account.
        FacebookEdge.signIn("100000000000001");
        FacebookEdge.me = new JSONObject().put("id", "100000000000001").put("email", "fbrunner@example.com").put("name", "王小明");
        RacePagesTest.open(main, R.id.nav_race_leaderboard);
        main.findViewById(R.id.btn_fblogin).performClick();
        Wait.until(() -> main.findViewById(R.id.layout_has_friend).isShown());

        enterId("B223456789");
        // The negative button cancels. The positive button, after the second entry, goes on to the
        // login.
        assertEquals(main.getString(R.string.dialog_id_duplicate_content), answer(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("false", pref("is_runner"));
        assertNull(shadowOf(main).getNextStartedActivity());
        enterId("B223456789");
        answer(AlertDialog.BUTTON_POSITIVE);
        started(FacebookLogin.class);
    }

    /** Share: the kept runner's finish picture goes to Facebook's share dialog as a link; the button turns teal. */
    @Test
    public void shareFinishPhotoOnFacebook() {
        board("runner@example.com", "Runner2030");
        enterId("A123456789");
        started(FacebookLogin.class);
        main.findViewById(R.id.btn_share).performClick();
        Bundle share = started(FacebookActivity.class).intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        // The link is built from the wjs2018.server property as it is at share time.
        assertEquals(System.getProperty("wjs2018.server") + "images/finish_1001.png", share.getBundle("params").getString("link"));
        Wait.until(() -> shareColour() == 0xFF00B4B3);
        assertEquals("true", pref("is_auto_post"));
    }

    /** Share, then the page is left before the finish picture's answer comes (a slow network): the answer is still kept. */
    @Test
    public void shareAnswerKeptAfterLeavingThePage() throws Exception {
        board("runner@example.com", "Runner2030");
        enterId("A123456789");
        started(FacebookLogin.class);
        String server = System.getProperty("wjs2018.server");
        // Port 0 picks a free port on loopback, with a backlog of one. The 10 s accept timeout
        // makes a share that never connects fail the test instead of hanging.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            slow.setSoTimeout(10000);
            System.setProperty("wjs2018.server", "http://127.0.0.1:" + slow.getLocalPort() + "/");
            main.findViewById(R.id.btn_share).performClick();
            try (Socket answer = slow.accept()) {
                System.setProperty("wjs2018.server", server);
                // The page is left before any answer is written.
                RacePagesTest.open(main, R.id.nav_race_info);
                BufferedReader request = new BufferedReader(new InputStreamReader(answer.getInputStream(), StandardCharsets.UTF_8));
                // Reads the request headers up to the blank line; any body is left unread.
                while (!request.readLine().isEmpty()) {
                }
                String body = new JSONObject().put("Message", "Ok").put("Url", server + "images/finish_1001.png").toString();
                // Content-Length is the char count. It equals the UTF-8 byte count only while the
                // body is ASCII.
                answer.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            // Restored again for when accept times out or throws.
            System.setProperty("wjs2018.server", server);
        }
        // Kept although the page that asked is gone.
        Wait.until(() -> "true".equals(pref("is_auto_post")));
    }

    /** No finish picture for the ID (none kept yet): the reminder dialog, and the button turns grey. */
    @Test
    public void shareWithoutFinishPictureReminds() {
        board("runner@example.com", "Runner2030");
        main.findViewById(R.id.btn_share).performClick();
        assertEquals(main.getString(R.string.dialog_reminder_content), answer(AlertDialog.BUTTON_NEUTRAL));
        Wait.until(() -> shareColour() == 0xFFCCCCCC);
        assertEquals("false", pref("is_auto_post"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
