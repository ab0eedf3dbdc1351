/*
 * Opens the weather page from the drawer and checks the current conditions, the next three-hour
 * rows and the next three days. Because the forecast depends on when it is asked for, weatherAt
 * shifts the JVM default time zone so the local hour is the one wanted; setUp resets the server
 * and restoreZone puts back the zone saved in ZONE. rows and now flatten a row or the current
 * block into one string of time, temperature, rain chance and an icon code, so a single list
 * comparison checks a whole section.
 */
package com.galdador.wjs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import standin.StandInRunner;

/**
 * The weather page against the stand-in, whose forecast slots are laid on the moment it is asked.
 * The clock's zone is set so that the phone's (and the stand-in's) local time falls at a chosen
 * hour.
 */
@RunWith(StandInRunner.class)
public class WeatherTest {

    /**
     * Read once when the class loads, before any test changes the default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static final int[] WEEKDAYS = {R.string.sunday, R.string.monday, R.string.tuesday,
            R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};

    @Before
    public void setUp() {
        StandInRunner.server.reset();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** The weather page opened from the drawer at the given local hour, once it has its data. */
    private static RaceDrawerActivity weatherAt(int hour) {
        // Picks the whole-hour offset that turns the current UTC hour into the wanted one, folded
        // into -11..+12: at 20:00 UTC, hour 4 gives 4 - 20 = -16, plus 24 = 8, so UTC+8 reads
        // 04:00; at 01:00 UTC, hour 16 gives 15, minus 24 = -9.
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        offset = offset > 12 ? offset - 24 : offset < -11 ? offset + 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        RaceDrawerActivity main = RacePagesTest.main();
        RacePagesTest.open(main, R.id.nav_race_weather);
        LinearLayout hours = main.findViewById(R.id.linear_time_weather);
        // The page is ready once its three hourly rows have been added; earlier checks could see
        // an empty list.
        Wait.until(() -> hours.getChildCount() == 3);
        return main;
    }

    private static String icon(ImageView view) {
        int id = shadowOf(view.getDrawable()).getCreatedFromResId();
        // The icon code is the fifth underscore-separated part of the resource name; a name with
        // fewer parts throws.
        return view.getResources().getResourceEntryName(id).split("_")[4];
    }

    /** Each row as "time temperature rain-chance icon". */
    private static List<String> rows(RaceDrawerActivity main, int list) {
        List<String> rows = new ArrayList<>();
        ViewGroup group = main.findViewById(list);
        for (int i = 0; i < group.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) group.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_weather_time)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_weather_temperature)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_weather_humidity)).getText() + " "
                    + icon(row.findViewById(R.id.icon_weather)));
        }
        return rows;
    }

    private static String day(RaceDrawerActivity main, int days) {
        // getValue gives 1 for Monday to 7 for Sunday, and % 7 maps Sunday to 0 to match WEEKDAYS;
        // LocalDate.now() uses the shifted zone, so the day names follow the same clock as the
        // page.
        return main.getString(WEEKDAYS[LocalDate.now().plusDays(days).getDayOfWeek().getValue() % 7]);
    }

    private static String now(RaceDrawerActivity main) {
        return RacePagesTest.text(main, R.id.tv_weather_now) + " " + RacePagesTest.text(main, R.id.tv_temperature_now)
                + " " + RacePagesTest.text(main, R.id.tv_humidity) + " " + RacePagesTest.text(main, R.id.tv_humidity_high)
                + " " + icon(main.findViewById(R.id.img_weather_now));
    }

    /** At 16:xx: AQI, the 15:00 slot now, the evening and midnight slots, and the next three days. */
    @Test
    public void weatherPageShowsNowNextHoursAndNextDays() {
        RaceDrawerActivity main = weatherAt(16);

        assertEquals(main.getString(R.string.race_event_detail_meteorology), RacePagesTest.title(main));
        assertEquals("38", RacePagesTest.text(main, R.id.tv_pm25));
        assertEquals("06:12", RacePagesTest.text(main, R.id.tv_sunrise));
        assertEquals("17:08", RacePagesTest.text(main, R.id.tv_sunset));
        // At 16:xx the hourly rows begin at 18:00 and step by three hours to 00:00.
        assertEquals("晴 21°C 78% 20% 01", now(main));
        assertEquals(Arrays.asList("18:00 22°C 10% 33", "21:00 23°C 10% 35", "00:00 21°C 10% 04"),
                rows(main, R.id.linear_time_weather));
        assertEquals(Arrays.asList(day(main, 1) + " 18°C-24°C 30% 12", day(main, 2) + " 16°C-20°C 60% 03",
                day(main, 3) + " 16°C-24°C 20% 01"), rows(main, R.id.linear_week_weather));
    }

    /**
     * Day icons by day, night icons from 18:00; the rain chance of the half day a slot starts in;
     * before 06:00 the days still start tomorrow.
     */
    @Test
    public void slotsAndDaysFollowTheClock() {
        // At 10:00 the rows run 12:00, 15:00, 18:00; only the 18:00 row has a different icon code,
        // 38.
        RaceDrawerActivity morning = weatherAt(10);
        assertEquals("晴 21°C 78% 20% 01", now(morning));
        assertEquals(Arrays.asList("12:00 22°C 20% 01", "15:00 23°C 20% 03", "18:00 21°C 10% 38"),
                rows(morning, R.id.linear_time_weather));

        // At 04:00 the current icon is 33 rather than 01, the rows start at 06:00, and the day
        // list still begins tomorrow.
        RaceDrawerActivity night = weatherAt(4);
        assertEquals("晴 21°C 78% 20% 33", now(night));
        assertEquals(Arrays.asList("06:00 22°C 10% 01", "09:00 23°C 10% 03", "12:00 21°C 10% 04"),
                rows(night, R.id.linear_time_weather));
        assertEquals(Arrays.asList(day(night, 1) + " 17°C-22°C 40% 04", day(night, 2) + " 15°C-19°C 70% 12",
                day(night, 3) + " 15°C-22°C 0% 01"), rows(night, R.id.linear_week_weather));
    }

    /** The page's view made again shows the same rows, not the earlier load's as well. */
    @Test
    public void weatherPageMadeAgainShowsItsRowsOnce() {
        RaceDrawerActivity main = weatherAt(16);
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment page = fm.findFragmentById(R.id.container);
        // Detaching and attaching rebuilds the page's view; the hour list must show its three rows
        // once, and the day list must hold three rows, not six.
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        LinearLayout hours = main.findViewById(R.id.linear_time_weather);
        LinearLayout days = main.findViewById(R.id.linear_week_weather);
        Wait.until(() -> hours.getChildCount() > 0 && days.getChildCount() > 0);
        assertEquals("晴 21°C 78% 20% 01", now(main));
        assertEquals(Arrays.asList("18:00 22°C 10% 33", "21:00 23°C 10% 35", "00:00 21°C 10% 04"),
                rows(main, R.id.linear_time_weather));
        assertEquals(3, days.getChildCount());
    }

    /** Leaving the page while the server has not answered yet closes its loading dialog; the late answer finds no page. */
    @Test
    public void leavingBeforeTheAnswerClosesTheLoadingDialog() throws Exception {
        RaceDrawerActivity main = RacePagesTest.main();
        // The port the server used is kept so a socket that never answers can take it once the
        // server is stopped.
        int port = URI.create(StandInRunner.server.baseUrl()).getPort();
        Runnable restart = LoginViewTest.stopServer();
        Dialog loading;
        // A ServerSocket that is bound but never accepts leaves the request waiting; closing it
        // when the try ends drops that connection, and the finally block then restarts the server.
        try (ServerSocket slow = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            RacePagesTest.open(main, R.id.nav_race_weather);
            loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // The page is left while its loading dialog is still showing.
            RacePagesTest.open(main, R.id.nav_race_news);
        } finally {
            restart.run();
        }
        // Waits until the dialog is closed and no thread's stack still runs WeatherFragment code,
        // then idles once more so anything the late answer posted has run; the container must
        // still hold LastNewsFragment.
        Wait.until(() -> !loading.isShowing() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("WeatherFragment")));
        Wait.until(() -> true);
        assertEquals(LastNewsFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }
}
