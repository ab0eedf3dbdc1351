/*
 * Goes through the account screens as a user would. fromWelcome clicks a button on a new
 * WelcomeActivity and builds whichever activity that click started, with the same intent.
 * nextStarted waits for the next activity a screen starts. The tests read what a login stored by
 * loading LData, and check that the button is disabled while a request is out and enabled again
 * after a refusal or a lost connection. The server behind StandInRunner holds the accounts:
 * resetting it gives the sign-up test a clean start, and stopping it around a click produces the
 * no-connection case.
 */
package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRunner;

/** WelcomeActivity's Log in (LoginActivity) and Create account (CreateNewAccountActivity). */
@RunWith(StandInRunner.class)
public class AccountActivitiesTest {

    /** Clicks this button on WelcomeActivity and starts the activity it asks for. */
    private static Activity fromWelcome(int button) throws Exception {
        // setup() takes the activity through create, start and resume, so its click listeners are
        // in place.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(button).performClick();
        // getNextStartedActivity also takes the intent off the queue, so a later call sees only
        // newer starts.
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Class<?> nextStarted(Activity activity) throws Exception {
        // The start can follow a background reply, so this waits. peek leaves the intent queued
        // for the get that follows.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static LData logIn(String email, String password) throws Exception {
        Activity login = fromWelcome(R.id.welcome_login);
        type(login, R.id.emailBox, email);
        type(login, R.id.PasswordBox, password);
        login.findViewById(R.id.btn_login).performClick();
        // The button is disabled right after the click, while the request is still out.
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        assertSame(RaceDrawerActivity.class, nextStarted(login));
        assertTrue(login.isFinishing());
        LData stored = new LData();
        // Read back from storage rather than from the app, so the check covers what was actually
        // saved.
        stored.load(login);
        return stored;
    }

    /**
     * The form logs in and goes on (the drawer shows the name once opened); later, with the login
     * stored, Log in goes straight on, and after a logout the form has the account.
     */
    @Test
    public void loginFormLogsInThenStoredLoginGoesStraightOn() throws Exception {
        LData stored = logIn("runner@example.com", "Runner2030");
        assertTrue(((WJSApp) RuntimeEnvironment.getApplication()).isLogin);
        assertEquals("林美華", stored.nameEn);
        assertEquals("A123456789", stored.idNumber);
        assertEquals(0, stored.loginType);
        RaceDrawerActivity main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals("林美華", ((TextView) main.findViewById(R.id.name_text)).getText().toString());

        Activity again = fromWelcome(R.id.welcome_login);
        // With the token still stored, Log in goes straight on without the form being filled.
        assertSame(RaceDrawerActivity.class, nextStarted(again));
        assertTrue(again.isFinishing());

        // An empty token counts as logged out, just as LastLogin returns null for it.
        stored.token = "";
        stored.save(again);
        Activity form = fromWelcome(R.id.welcome_login);
        // The email stays stored after the logout, and the form fills it in.
        assertEquals("runner@example.com", ((TextView) form.findViewById(R.id.emailBox)).getText().toString());
    }

    @Test
    public void loginFormRefusalAndNoConnectionShowDialogAndEnableButtonAgain() throws Exception {
        Activity login = fromWelcome(R.id.welcome_login);
        type(login, R.id.emailBox, "runner@example.com");
        // Runner2031 is the wrong password, so the server refuses the login.
        type(login, R.id.PasswordBox, "Runner2031");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.emailOrPasswordInvalid), LoginViewTest.answerDialog());
        Wait.until(() -> login.findViewById(R.id.btn_login).isEnabled());

        // stopServer returns a Runnable that restarts the server. The finally block brings it back
        // even when an assertion fails, so later tests still have it.
        Runnable restart = LoginViewTest.stopServer();
        try {
            type(login, R.id.PasswordBox, "Runner2030");
            login.findViewById(R.id.btn_login).performClick();
            assertEquals(login.getString(R.string.no_network_msg), LoginViewTest.answerDialog());
        } finally {
            restart.run();
        }
        Wait.until(() -> login.findViewById(R.id.btn_login).isEnabled());
        // Neither failure leaves the app logged in.
        assertFalse(((WJSApp) RuntimeEnvironment.getApplication()).isLogin);

        login.findViewById(R.id.textView_Cancel).performClick();
        assertSame(WelcomeActivity.class, nextStarted(login));
    }

    private static void fill(Activity signUp, String email, String password, String confirm) {
        type(signUp, R.id.emailBox, email);
        type(signUp, R.id.PasswordBox, password);
        type(signUp, R.id.ConfirmPasswordBox, confirm);
        type(signUp, R.id.firstName, "小華");
        type(signUp, R.id.LastName, "張");
    }

    /** The sign-up creates the account (region 台灣 preselected) and goes on; the new account then logs in. */
    @Test
    public void signUpCreatesAccountThatLogsIn() throws Exception {
        StandInRunner.server.reset();
        Activity signUp = fromWelcome(R.id.welcome_create_account);
        fill(signUp, "new@example.com", "Secret2030", "Secret2030");
        signUp.findViewById(R.id.btn_createNewAccount).performClick();
        assertSame(RaceDrawerActivity.class, nextStarted(signUp));
        assertTrue(signUp.isFinishing());

        // The name from sign-up is the first name and last name joined by a space, as the later
        // login reports it.
        assertEquals("小華 張", logIn("new@example.com", "Secret2030").nameEn);
    }

    /** In this order: empty field, password length (8 to 10), passwords not matching; then the server's refusal, no connection; Cancel goes back. */
    @Test
    public void signUpChecksFailOneByOne() throws Exception {
        Activity signUp = fromWelcome(R.id.welcome_create_account);
        // The email is empty while the password checks would also fail, which shows the
        // empty-field check comes first.
        fill(signUp, "", "Secret2", "other");
        signUp.findViewById(R.id.btn_createNewAccount).performClick();
        assertEquals(signUp.getString(R.string.create_new_account_some_fields_empty), LoginViewTest.answerDialog());

        // 7 and 11 characters, one short of and one past the 8-to-10 range. Both get the invalid
        // message before the mismatch is checked.
        for (String password : new String[] {"Secret2", "Secret20301"}) {
            fill(signUp, "runner@example.com", password, "other");
            signUp.findViewById(R.id.btn_createNewAccount).performClick();
            assertEquals(signUp.getString(R.string.emailOrPasswordInvalid), LoginViewTest.answerDialog());
        }

        fill(signUp, "runner@example.com", "Secret2030", "Secret2031");
        signUp.findViewById(R.id.btn_createNewAccount).performClick();
        assertEquals(signUp.getString(R.string.create_new_account_password_not_matched), LoginViewTest.answerDialog());

        fill(signUp, "runner@example.com", "Secret2030", "Secret2030");
        signUp.findViewById(R.id.btn_createNewAccount).performClick();
        assertEquals("此電子郵件已經註冊過了", LoginViewTest.answerDialog());

        Runnable restart = LoginViewTest.stopServer();
        try {
            // The same valid form again, this time with the server stopped.
            signUp.findViewById(R.id.btn_createNewAccount).performClick();
            assertEquals(signUp.getString(R.string.no_network_msg), LoginViewTest.answerDialog());
        } finally {
            restart.run();
        }
        // None of the failures started another activity.
        assertTrue(shadowOf(signUp).peekNextStartedActivity() == null);

        signUp.findViewById(R.id.textView_CreateAccount_cancel).performClick();
        assertSame(WelcomeActivity.class, nextStarted(signUp));
    }
}
