/*
 * Checks the way from app launch to the main screen. launch resolves the package's launcher
 * intent, asserts it names Welcome2Activity and builds that activity through setup. nextStarted
 * reads the class of the intent an activity started, taken from its Robolectric shadow, so every
 * click is judged by the screen it opens. The guide test launches twice in one test: after the
 * guide has been finished once, the second launch starts WelcomeActivity and finishes at once.
 */
package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class StartTest {

    private static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Ties the test to the manifest: if another activity became the launcher, the test fails
        // here instead of building a screen the launcher no longer opens.
        assertEquals(Welcome2Activity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Welcome2Activity.class, launcher).setup().get();
    }

    private static Class<?> nextStarted(Activity activity) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each of the consecutive calls
        // in the welcome test sees only the screen started by the click just before it.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first launch runs the guide; its last page leads on, and later launches skip it. */
    @Test
    public void guideRunsOnceThenLaunchGoesToWelcome() throws Exception {
        Activity guide = launch();
        ViewPager pager = guide.findViewById(R.id.viewpage);
        assertEquals(5, pager.getAdapter().getCount());
        // Moves to the last of the five pages, index 4, and idles the main looper so the pager
        // lays that page out before its button is looked for.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();

        // The pager also keeps the neighbouring page as a child, so the last child whose R.id.text
        // is visible is taken as the enter button; the last child is only the fallback.
        View enter = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.text);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View text = pager.getChildAt(i).findViewById(R.id.text);
            if (text.getVisibility() == View.VISIBLE) {
                enter = text;
            }
        }
        assertTrue(enter.performClick());
        assertSame(WelcomeActivity.class, nextStarted(guide));
        assertTrue(guide.isFinishing());

        Activity again = launch();
        assertSame(WelcomeActivity.class, nextStarted(again));
        assertTrue(again.isFinishing());
    }

    /** WelcomeActivity leads to the login, the sign-up and the main screen. */
    @Test
    public void welcomeOffersLoginSignUpAndMainScreen() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        welcome.findViewById(R.id.welcome_login).performClick();
        assertSame(LoginActivity.class, nextStarted(welcome));
        welcome.findViewById(R.id.welcome_create_account).performClick();
        assertSame(CreateNewAccountActivity.class, nextStarted(welcome));
        welcome.findViewById(R.id.welcome_enter).performClick();
        assertSame(RaceDrawerActivity.class, nextStarted(welcome));
    }

    /** The main screen has its drawer, its toolbar as action bar and the four race tabs. */
    @Test
    public void mainScreenShowsDrawerToolbarAndRaceTabs() {
        RaceDrawerActivity main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        // Idling lets the fragment transactions posted during setup finish, so the tab host and
        // the holder's child fragment exist when checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(main.<DrawerLayout>findViewById(R.id.drawer_layout));
        assertNotNull(main.getSupportActionBar());
        assertSame(main.<Toolbar>findViewById(R.id.toolbar), main.getToolbar());
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // The first of the four tabs, tagged "RaceInfo", is current, and its page
        // CalendarEventDetailFragment sits in the holder's realtabcontent container.
        assertEquals("RaceInfo", tabs.getCurrentTabTag());
        RaceEventHolderFragment holder = (RaceEventHolderFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        assertTrue(holder.getChildFragmentManager().findFragmentById(R.id.realtabcontent)
                instanceof CalendarEventDetailFragment);
    }
}
