package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.galdador.acermarathon.data.AppSettings;
import com.galdador.acermarathon.tool.PhoneLanguage;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;

import standin.StandInRunner;
import standin.StandInServer;

/** LoginView on the score tab: password and Facebook login, its links, and the drawer following the login. */
@RunWith(StandInRunner.class)
@Config(shadows = FacebookEdge.ShadowGraphRequest.class)
public class LoginViewTest {

    /**
     * Set by scoreTab, or straight from the application in tests that build no tab; JUnit makes a
     * new instance for each test, so nothing carries over.
     */
    private RaceDrawerActivity main;
    private WJSApp app;

    /** Stops the stand-in (no connection); the Runnable starts it again on the same port. */
    static Runnable stopServer() {
        int port = URI.create(StandInRunner.server.baseUrl()).getPort();
        StandInRunner.server.stop();
        return () -> {
            try {
                // The new instance replaces the static StandInRunner.server, so later calls in the
                // test reach it; a failed start becomes an AssertionError so the caller's finally
                // block fails the test.
                StandInRunner.server = StandInServer.start(port);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /** Waits for the app's dialog, closes it with its first button and returns its message. */
    static String answerDialog() {
        AlertDialog dialog = Race.dialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The dialog's first button is BUTTON_POSITIVE. The message was read before the click,
        // while the dialog was still whole.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dismissal keeps the next step from acting while the dialog still covers
        // the screen.
        Wait.until(() -> !dialog.isShowing());
        return message;
    }

    /** The main screen once the product number is known, on its score tab; returns the login view. */
    private View scoreTab() {
        main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        app = (WJSApp) main.getApplication();
        // The product number is needed before the tabs are used; it is read as empty until the app
        // has fetched it.
        Wait.until(() -> !app.pkno.isEmpty());
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        // Index 3 is the fourth tab, the score tab.
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        // The tab switch completes asynchronously, so the test waits until the nested tab fragment
        // is a ScoreFragment.
        Wait.until(() -> scoreFragment() instanceof ScoreFragment);
        // The search is scoped to scoreLayout so that any other loginLayout in the activity is not
        // the one returned.
        return main.findViewById(R.id.scoreLayout).findViewById(R.id.loginLayout);
    }

    private Fragment scoreFragment() {
        // The tab's fragment is nested: the drawer's container fragment owns the child manager
        // that holds realtabcontent.
        return main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private String loadedScorePage() {
        // This is null until the WebView has loaded a page, which is why the tests wait for a
        // non-null value.
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private void assertLoggedInAs(String name) {
        LData stored = new LData();
        stored.load(app);
        // Comparing the reloaded token with the in-memory one proves the login was written to
        // storage and not only kept in the app.
        assertEquals(stored.token, app.ldata.token);
        // For a stored token "t-1" the expected page is GetRunnerLinkURL() +
        // "?Token=t-1&product_id=1&info_language=" + the phone language value; product_id is
        // always 1 here.
        assertEquals(ApiManager.GetRunnerLinkURL() + "?Token=" + stored.token + "&product_id=1&info_language="
                + PhoneLanguage.getSendEBBGValue(), loadedScorePage());
        assertEquals(name, stored.nameEn);
        // The drawer's name label is updated after the login and not at once, so the test waits
        // for it.
        Wait.until(() -> name.equals(((TextView) main.findViewById(R.id.name_text)).getText().toString()));
    }

    @Test
    public void passwordLoginStoresLoginAndLoadsScorePage() {
        View login = scoreTab();
        type(login, R.id.emailBox, "runner@example.com");
        type(login, R.id.PasswordBox, "Runner2030");
        login.findViewById(R.id.btn_login).performClick();

        // Both conditions are needed: isLogin can turn true before the score page has been loaded.
        Wait.until(() -> app.isLogin && loadedScorePage() != null);
        assertFalse(login.isShown());
        assertLoggedInAs("林美華");
        LData stored = new LData();
        stored.load(app);
        // A password login is stored with loginType 0; the Facebook test below expects 1.
        assertEquals(0, stored.loginType);
        assertEquals("runner@example.com", stored.email);
        assertEquals("Runner2030", stored.password);
        assertEquals("A123456789", stored.idNumber);
    }

    /** An accepted login whose reply leaves out the name and the ID number is kept whole, with them empty. */
    @Test
    public void passwordLoginKeptWithoutNameOrIdNumber() throws Exception {
        app = (WJSApp) RuntimeEnvironment.getApplication();
        // The reply is handed straight to storePasswordLogin, so no screen or server is involved.
        LoginView.storePasswordLogin(app, "guest@example.com", "Guest2030", new JSONObject().put("Message", "Ok").put("userToken", "t-1"));
        LData stored = new LData();
        stored.load(app);
        assertTrue(app.isLogin);
        assertEquals("guest@example.com", stored.email);
        assertEquals("", stored.nameEn);
        assertEquals("", stored.idNumber);
    }

    @Test
    public void passwordLoginRefusesEmptyFieldsWrongPasswordAndNoConnection() {
        View login = scoreTab();
        type(login, R.id.emailBox, "runner@example.com");
        login.findViewById(R.id.btn_login).performClick();
        // With only the email typed, an empty password gets the same message as a wrong one.
        assertEquals(main.getString(R.string.emailOrPasswordInvalid), answerDialog());

        type(login, R.id.PasswordBox, "Runner2031");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(R.string.emailOrPasswordInvalid), answerDialog());

        // The server stops while the screen is up; the finally block restarts it so later tests
        // still have it.
        Runnable restart = stopServer();
        try {
            type(login, R.id.PasswordBox, "Runner2030");
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(main.getString(R.string.no_network_msg), answerDialog());
        } finally {
            restart.run();
        }
        // After all three refusals the user is still not logged in, and the login view still
        // shows.
        assertFalse(app.isLogin);
        assertTrue(login.isShown());
    }

    @Test
    public void forgotPasswordAndSignUpOpenTheBrowser() {
        View login = scoreTab();
        login.findViewById(R.id.TextView_ForgetPassword).performClick();
        // The browser intent is read from the application's shadow.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(ApiManager.GetForgotPasswordURL()), browser.getData());
        login.findViewById(R.id.textView_Signup).performClick();
        assertEquals(Uri.parse(ApiManager.GetRegisterURL()), shadowOf(app).getNextStartedActivity().getData());
    }

    /** First Facebook login through the SDK's login screen; the account has no ID number yet, so it is asked for. */
    @Test
    public void facebookLoginWithoutIdNumberAsksForItThenLogsIn() throws Exception {
        StandInRunner.server.reset();
        FacebookEdge.signIn(null);
        FacebookEdge.me = new JSONObject().put("id", "100000000000002").put("email", "fbfan@example.com").put("name", "李安安");
        View login = scoreTab();
        login.findViewById(R.id.btn_fblogin).performClick();
        // LoginManager was started for result from this activity or one of its fragments, so the
        // answer is delivered to main.
        FacebookEdge.answerLogin(main, "100000000000002");

        View idLayout = main.findViewById(R.id.idLayout);
        Wait.until(idLayout::isShown);
        // The Facebook login alone does not log in; the ID number must come first.
        assertFalse(app.isLogin);
        idLayout.findViewById(R.id.btn_idAdd).performClick();
        // An empty ID box is refused with the id_not_found dialog.
        assertEquals(main.getString(R.string.id_not_found), answerDialog());

        type(idLayout, R.id.idNumberBox, "C123456789");
        idLayout.findViewById(R.id.btn_idAdd).performClick();
        Wait.until(() -> app.isLogin && loadedScorePage() != null);
        assertLoggedInAs("李安安");
        assertEquals(1, app.ldata.loginType);
        // The ID number entered was sent to the server and is kept there under the Facebook email.
        assertEquals("C123456789", StandInRunner.server.idNumber("fbfan@example.com"));
    }

    /** A main screen that is gone no longer follows the login: its receiver went with it. */
    @Test
    public void destroyedMainScreenStopsFollowingTheLogin() {
        ActivityController<RaceDrawerActivity> gone = Robolectric.buildActivity(RaceDrawerActivity.class).setup();
        TextView name = gone.get().findViewById(R.id.name_text);
        // Destroying the activity should unregister its login receiver.
        gone.pause().stop().destroy();
        app = (WJSApp) gone.get().getApplication();
        app.isLogin = true;
        // If the receiver were still registered, the broadcast below would write this name into
        // the old label.
        app.ldata.nameEn = "林美華";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppSettings.LBM_LOGINOUT));
        Wait.until(() -> true);
        assertEquals("", name.getText().toString());
    }

    /** Signed in to Facebook with an ID number on record: logged in; the drawer follows; logout asks, then clears it all. */
    @Test
    public void drawerFollowsFacebookLoginAndLogoutClearsIt() throws Exception {
        // The user is already signed in before the screen is built, so the Facebook button logs in
        // without the SDK's login screen.
        FacebookEdge.signIn("100000000000001");
        FacebookEdge.me = new JSONObject().put("id", "100000000000001").put("email", "fbrunner@example.com").put("name", "王小明");
        View login = scoreTab();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        MenuItem logout = navigation.getMenu().findItem(R.id.logout);
        assertFalse(logout.isVisible());
        login.findViewById(R.id.btn_fblogin).performClick();
        Wait.until(() -> app.isLogin && loadedScorePage() != null);
        assertLoggedInAs("王小明");
        assertEquals("B223456789", app.ldata.idNumber);

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so the menu can be checked at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(logout.isVisible());
        // Kept so the test can show afterwards that logout rebuilt the container fragment.
        Fragment racePage = main.getSupportFragmentManager().findFragmentById(R.id.container);
        navigation.getMenu().performIdentifierAction(R.id.logout, 0);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.confirm_to_logout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is cleared until the confirmation dialog is answered.
        assertTrue(app.isLogin);
        answerDialog();

        Wait.until(() -> !logout.isVisible());
        assertFalse(app.isLogin);
        // Logout also clears the SDK's static token, so the next Facebook login starts from nobody
        // signed in.
        assertNull(AccessToken.getCurrentAccessToken());
        LData stored = new LData();
        stored.load(app);
        assertEquals("", stored.token);
        assertEquals("", ((TextView) main.findViewById(R.id.name_text)).getText().toString());
        Fragment rebuilt = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(rebuilt instanceof RaceEventHolderFragment);
        // A new RaceEventHolderFragment instance proves the page was rebuilt, not just shown
        // again.
        assertNotSame(racePage, rebuilt);
    }
}
