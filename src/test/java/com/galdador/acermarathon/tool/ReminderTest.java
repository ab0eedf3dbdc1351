/*
 * Drives the race reminder from start to finish under Robolectric. openRace sets a product number,
 * opens the main screen, and waits until the race tab shows the expected title. It then waits out
 * two reminder-table queries so Reminder's chain of reads has finished before alarms are checked.
 * Alarms are picked out of the shadow alarm manager by the event_uid extra of their pending
 * intent. Firing one runs Reminder, after which the posted notification and the reminder row can
 * be read back. setUp resets Reminder's static context and query handlers before each test, and
 * remind() calls the receiver directly, as a freshly started process would.
 */
package com.galdador.acermarathon.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.galdador.acermarathon.db.DbConstants;
import com.galdador.wjs2018.R;
import com.galdador.wjs2018.RaceDrawerActivity;
import com.galdador.wjs2018.Wait;
import com.galdador.wjs2018.WJSApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import standin.StandInRunner;

/**
 * The race reminder: the RaceInfo tab stores the race's event, Reminder sets an alarm three days
 * before a followed or registered race, and the alarm posts the reminder once.
 */
@RunWith(StandInRunner.class)
public class ReminderTest {

    private WJSApp app;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = (WJSApp) RuntimeEnvironment.getApplication();
        // Reminder keeps the first context it is given, and its query handlers, for the process,
        // which here outlives a test's application (and other tests' screens may still call it).
        ReflectionHelpers.setStaticField(Reminder.class, "mContext", app);
        ReflectionHelpers.setStaticField(Reminder.class, "sEventQueryHandler", null);
        ReflectionHelpers.setStaticField(Reminder.class, "sReminderQueryHandler", null);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Opens the main screen on the given product's race and waits for Reminder to be done. */
    private void openRace(String product, String title) {
        Wait.until(() -> !app.pImages.isEmpty());
        // The product number as the app's server would have given it.
        app.pkno = product;
        RaceDrawerActivity main = Robolectric.buildActivity(RaceDrawerActivity.class).setup().get();
        TextView shown = main.findViewById(R.id.event_title);
        // The title appears only after the worker thread has saved the event and posted to the
        // main thread. That same post calls Reminder.updateNotification just before showing the
        // title.
        Wait.until(() -> title.contentEquals(shown.getText()));
        // Reminder reads the reminder table, then the event table, one query after the other.
        awaitQueries();
        awaitQueries();
    }

    private void awaitQueries() {
        boolean[] done = {false};
        // AsyncQueryHandler instances share one worker thread, so this query completes only after
        // queries queued before it. Reminder queues its second query only once its first
        // completes, hence two waits.
        new AsyncQueryHandler(app.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // Closed so no cursor is left open after the wait.
                cursor.close();
                done[0] = true;
            }
        }.startQuery(0, null, DbConstants.getDbUri("reminder"), null, null, null, null);
        Wait.until(() -> done[0]);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(String event) {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms for other events are skipped by matching the event_uid extra of each alarm's
            // saved intent.
            if (event.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("event_uid"))) {
                list.add(a);
            }
        }
        return list;
    }

    @Test
    public void followedRaceIsRemindedThreeDaysBeforeOnce() {
        openRace("1", "2030 城市馬拉松");

        assertEquals(1, alarmsFor("1").size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarmsFor("1").get(0);
        assertEquals(AlarmManager.RTC, alarm.type);
        // GregorianCalendar months start at 0, so 10 is November. 14 November 2030 is three days
        // before the 17 November race named in the notification text. The times are compared in
        // whole seconds.
        assertEquals(new GregorianCalendar(2030, 10, 14).getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);

        shadowOf(alarms).fireAlarm(alarm);
        Wait.until(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        // The text joins the event title with the race's month and day, 11.17.
        assertEquals("2030 城市馬拉松 將於 11.17 開跑", shadowOf(n).getContentText());
        try (Cursor c = app.getContentResolver().query(DbConstants.getDbUri("reminder"),
                new String[] {"uid", "type", "already_notify"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The row's uid is the event uid and the type joined by an underscore. already_notify
            // is 1 once the alarm has fired.
            assertEquals("1_1", c.getString(0));
            assertEquals(1, c.getInt(1));
            assertEquals(1, c.getInt(2));
        }
    }

    @Test
    public void raceNeitherFollowedNorRegisteredGetsNoAlarm() {
        openRace("2", "2030 城市健走日");

        assertTrue(alarmsFor("2").isEmpty());
    }

    @Test
    public void recordedReminderIsNotSetAgain() {
        // A row already marked as notified for event 1, type 1, is enough to keep a new alarm from
        // being set.
        ContentValues recorded = new ContentValues();
        recorded.put("uid", "1_1");
        recorded.put("type", 1);
        recorded.put("datetime", "11.17");
        recorded.put("already_notify", 1);
        app.getContentResolver().insert(DbConstants.getDbUri("reminder"), recorded);

        openRace("1", "2030 城市馬拉松");

        assertTrue(alarmsFor("1").isEmpty());
    }

    @Test
    public void dateWrittenWithOtherCharactersIsInvalid() {
        // 14 characters, as an event date has, but with a space and a colon.
        assertNull(CalendarTool.dateStringToCalendar("20301117 07:00"));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void rescanRemindsWithTheEventsNewTitleAndDate() {
        openRace("1", "2030 城市馬拉松");
        ContentValues moved = new ContentValues();
        moved.put("event_title", "2030 城市馬拉松 改期");
        // Moves the race a week later, to 24 November 2030, in the same 14-digit form the event
        // dates use.
        moved.put("event_date", "20301124070000");
        app.getContentResolver().update(DbConstants.getDbUri("event"), moved, "event_uid=?", new String[] {"1"});
        // Called directly, as the race tab does after a reload, followed by the same two waits
        // that openRace uses.
        Reminder.updateNotification(app);
        awaitQueries();
        awaitQueries();

        // The rescan leaves a single alarm for event 1, not one per scan.
        assertEquals(1, alarmsFor("1").size());
        shadowOf(alarms).fireAlarm(alarmsFor("1").get(0));
        Wait.until(() -> notifications().size() == 1);
        assertEquals("2030 城市馬拉松 改期 將於 11.24 開跑", shadowOf(notifications().getAllNotifications().get(0)).getContentText());
    }

    /** The event's alarm fires in a new process, where Reminder's static fields start again. */
    private void remind(String event, String title) {
        // Set back to 0 before each call, as a new process would start it, so both notifications
        // begin from the same serial.
        ReflectionHelpers.setStaticField(Reminder.class, "mNotificationSN", 0);
        new Reminder().onReceive(app, new Intent(app, Reminder.class).putExtra("event_uid", event)
                .putExtra("event_title", title).putExtra("alarm_datetime", "11.17").putExtra("alarm_uid", event + "_1"));
    }

    @Test
    public void remindersPostedInTwoProcessesKeepTheirOwnNotifications() {
        remind("1", "2030 城市馬拉松");
        remind("2", "2030 城市健走日");

        HashSet<String> posted = new HashSet<>();
        for (Notification n : notifications().getAllNotifications()) {
            posted.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("event_uid") + " " + shadowOf(n).getContentText());
        }
        // Both notifications are present with their own event and text, so starting from equal
        // serials did not make one replace the other.
        assertEquals(new HashSet<>(Arrays.asList("1 2030 城市馬拉松 將於 11.17 開跑", "2 2030 城市健走日 將於 11.17 開跑")), posted);
    }
}
