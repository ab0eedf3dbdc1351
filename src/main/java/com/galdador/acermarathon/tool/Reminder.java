package com.galdador.acermarathon.tool;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.galdador.acermarathon.db.DbConstants;
import com.galdador.wjs2018.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Receives the alarms scheduled by addAlarm and posts one notification per alarm. The static
 * methods drive a chain of async queries: reminder status first, then event dates, then alarm
 * scheduling.
 */
public class Reminder extends BroadcastReceiver {

	public static final boolean				DEBUG = false;
	private static final String 			TAG = "Tool.Reminder";

	private static final int				CONST_FOR_REQUEST_CODE = 10;
	
	private static final int				TYPE_ALARM_EVENT = 1;

	//	Set alarm 3 days before acutal date
	private static final int 				ALARM_BEFORE_DATE = -3;

	/**
	 * Set only by resendNotification and updateNotification, and only when still null. Every query
	 * and alarm path reads it, so one of those two must run before setAlarmAfterFollowed or
	 * addAlarm is called.
	 */
	private static Context 					mContext = null;

	private static EventQueryHandler 		sEventQueryHandler = null;
	private static final int 				TOKEN_QUERY_ALL_DATE = 1001;
	private static final int 				TOKEN_QUERY_SINGLE_FOLLOWED = 1002;
	private static final int 				TOKEN_QUERY_SINGLE_UNFOLLOWED = 1003;
	private static final int 				TOKEN_QUERY_EVENT_DATE = 1004;
	private static final int 				TOKEN_QUERY_REGISTER_DATE = 1005;
	private static final int 				TOKEN_QUERY_REMINDER_STATUS = 1006;

	/**
	 * Holds the "eventUid_alarmType" ids already recorded as notified. addAlarm skips any id found
	 * here, so the map has to be filled before the event query runs.
	 */
	private static HashMap<String, Integer> mMapReminder = new HashMap<String, Integer>();
	private static ReminderQueryHandler		sReminderQueryHandler = null;

	/**
	 * Passed on the all-events query, where the uid is not part of the selection and is never
	 * read.
	 */
	private static final String 			INVALID_EVENT_UID = null;
	private static final String 			KEY_ALARM_UID = "alarm_uid";
	private static final String 			KEY_ALARM_TYPE = "alarm_type";
	private static final String 			KEY_ALARM_DATETIME = "alarm_datetime";

	/**
	 * Serves as both the notification id and the PendingIntent request code. onReceive sets it from
	 * the alarm's unique id, so it is the same for an event in every process and differs between
	 * events.
	 */
	private static int						mNotificationSN = 0;

	/**
	 * Picks the projection and selection from the token. An unrecognised token leaves both null,
	 * which queries every column of every event row.
	 */
	private static void startQueryForEvent(int tracker, String localUid) {
		Uri contentUri = DbConstants.getDbUri("event");
		String [] projection = null;
		String [] selectionArgs = null;

		StringBuilder sb = null;

		if (tracker == TOKEN_QUERY_ALL_DATE) {
			projection = new String [] { "event_uid", "event_date", "event_register_due_date", "event_acer_supported", "event_title" };
			sb = new StringBuilder();
			// Loads events that are focused or have register status 2. All of them are rescheduled
			// in one pass.
			sb.append("event_focused" + "=" + 1 + " OR " + "event_register_status" + "=" + 2);
		} else if (tracker == TOKEN_QUERY_EVENT_DATE) {
			projection = new String [] { "event_uid", "event_date", "event_acer_supported", "event_title" };
			sb = new StringBuilder();
			sb.append("event_uid" + "=?");
			selectionArgs = new String [] { String.valueOf(localUid) };
		} else if (tracker == TOKEN_QUERY_REGISTER_DATE) {
			projection = new String [] { "event_uid", "event_register_due_date", "event_acer_supported", "event_title" };
			sb = new StringBuilder();
			sb.append("event_uid" + "=?");
			selectionArgs = new String [] { String.valueOf(localUid) };
		} else if (tracker == TOKEN_QUERY_SINGLE_FOLLOWED || tracker == TOKEN_QUERY_SINGLE_UNFOLLOWED) {
			projection = new String [] { "event_uid", "event_date", "event_register_due_date", "event_acer_supported", "event_title" };
			sb = new StringBuilder();
			sb.append("event_uid" + "=?");
			selectionArgs = new String [] { String.valueOf(localUid) };
		}

		String selection = null;
		if (sb != null) {
			selection = sb.toString();
		}

		// The handler is created lazily on first use, so mContext must already be non-null at that
		// point.
		if (sEventQueryHandler == null) {
			sEventQueryHandler = new EventQueryHandler(mContext.getContentResolver());
		}
		sEventQueryHandler.startQuery(tracker, null, contentUri, projection, selection, selectionArgs, null);
	}

	/**
	 * Fetches the uids of reminders already notified. When the results arrive, they lead into the
	 * full event rescan.
	 */
	private static void startQueryForReminder() {
		Uri contentUri = DbConstants.getDbUri("reminder");
		String [] projection = new String [] {"uid"};

		StringBuilder sb = new StringBuilder();
		sb.append("already_notify" + "=" + 1);

		String selection = sb.toString();

		if (sReminderQueryHandler == null) {
			sReminderQueryHandler = new ReminderQueryHandler(mContext.getContentResolver());
		}

		sReminderQueryHandler.startQuery(TOKEN_QUERY_REMINDER_STATUS, null, contentUri, projection, selection, null, null);
	}

	private static void updateAllReminders() {
		startQueryForEvent(TOKEN_QUERY_ALL_DATE, INVALID_EVENT_UID);
	}

	/**
	 * Clearing before the query lets rows removed from the reminder table stop blocking their
	 * alarms. Until the callback refills the map, no ids are filtered.
	 */
	private static void updateReminderStatus() {
		//	Clear cached reminder status before querying it again
		mMapReminder.clear();
		startQueryForReminder();
	}

	/**
	 * Identical to updateNotification. Both start the reminder-then-events chain.
	 */
	public static void resendNotification(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		Reminder.updateReminderStatus();
	}

	public static void updateNotification(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		Reminder.updateReminderStatus();
	}

	/**
	 * A followed event gets its alarm set. An unfollowed event gets its alarm cancelled.
	 */
	public static void setAlarmAfterFollowed(String uid, boolean followed) {
		int tracker = followed ? TOKEN_QUERY_SINGLE_FOLLOWED : TOKEN_QUERY_SINGLE_UNFOLLOWED;
		startQueryForEvent(tracker, uid);
	}

	/**
	 * Add one alarm for event date
	 * @param cal event date
	 * @param eventUid event's unique id
	 * @param acerSponsored whether event was sponsored by acer or not
	 * @param eventTitle event name
	 * @param alarmType alarm type
	 */
	public static void addAlarm(Calendar cal, String eventUid, String acerSponsored, String eventTitle, int alarmType) {
		if (eventUid == null || cal == null) {
			Log.e(TAG, "addAlarm, illegal parameter!!, eventUid: " + eventUid + ", cal: " + cal);
			return;
		}

		//	Use special format for event to prevent duplicate!
		String uniqueId = eventUid + "_" + String.valueOf(alarmType);
		// Already notified, so no second alarm is set. For the same reason, ids missing from the
		// map get rescheduled again on every pass.
		if (mMapReminder.containsKey(uniqueId)) {
			return;
		}

		Calendar currentTime = Calendar.getInstance();
		// An event time already past gets no alarm. If the time is less than three days ahead, the
		// alarm lands in the past and AlarmManager fires it straight away.
		if (cal.compareTo(currentTime) < 0) {
			//	The date is earlier than current time, do not set alarm.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
			return;
		}

		//	Get date in display format
		SimpleDateFormat dateFormatter = new SimpleDateFormat("M.d");
		// The date is formatted before the shift, so the text shows the real event date. For
		// example, an event on 2 May still shows "5.2" even though the alarm is set for 29 April.
		String dateString = dateFormatter.format(cal.getTime());

		//	Set alarm 3 days before acutal date
		cal.add(Calendar.DATE, ALARM_BEFORE_DATE);

		Intent intent = new Intent(mContext, Reminder.class);
		intent.putExtra("event_uid", eventUid);
		intent.putExtra("event_acer_supported", acerSponsored);
		intent.putExtra("event_title", eventTitle);
		intent.putExtra(KEY_ALARM_TYPE, alarmType);
		intent.putExtra(KEY_ALARM_UID, uniqueId);
		intent.putExtra(KEY_ALARM_DATETIME, dateString);

		//	Use hash of the unique id as request code for PendingIntent
		int requestCode = new String(eventUid + "_" + alarmType).hashCode();

		// A pending alarm's PendingIntent is updated, so a rescan carries the event's current
		// title and date.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		
		// RTC does not wake the device. A sleeping device gets the alarm once it wakes.
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Cancel the alarm for event date
	 * @param cal event date
	 * @param eventUid event's unique id
	 * @param acerSponsored whether event was sponsored by acer or not
	 * @param eventTitle event name
	 * @param alarmType alarm type
	 */
	private static void cancelAlarm(Calendar cal, String eventUid, String acerSponsored, String eventTitle, int alarmType) {
		// Like addAlarm, an invalid event date (a null cal) sets no alarm and cancels none.
		if (eventUid == null || eventUid.isEmpty() || cal == null) {
			Log.e(TAG, "cancelAlarm, illegal parameter!! eventUid: " + eventUid + ", cal: " + cal);
			return;
		}

		//	Use special format for event to prevent duplicate!
		String uniqueId = eventUid + "_" + String.valueOf(alarmType);

		//	Get date in display format
		SimpleDateFormat dateFormatter = new SimpleDateFormat("M.d");
		// The extras are rebuilt only to mirror addAlarm. Matching PendingIntents compare action,
		// data and component, not extras, so the same request code is what matters here.
		String dateString = dateFormatter.format(cal.getTime());

		//	Set alarm 3 days before acutal date
		cal.add(Calendar.DATE, ALARM_BEFORE_DATE);

		Intent intent = new Intent(mContext, Reminder.class);
		intent.putExtra("event_uid", eventUid);
		intent.putExtra("event_acer_supported", acerSponsored);
		intent.putExtra("event_title", eventTitle);
		intent.putExtra(KEY_ALARM_TYPE, alarmType);
		intent.putExtra(KEY_ALARM_UID, uniqueId);
		intent.putExtra(KEY_ALARM_DATETIME, dateString);

		//	Use hash of the unique id as request code for PendingIntent
		int requestCode = new String(eventUid + "_" + alarmType).hashCode();

		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure is printed and swallowed, so a broken alarm neither crashes the receiver nor
		// records a reminder.
		try {
			//	Get data from alarm intent
			String eventUid = intent.getStringExtra("event_uid");
			String acerSponsored = intent.getStringExtra("event_acer_supported");
			// If the alarm type extra is missing, the event message is used.
			int alarmType = intent.getIntExtra(KEY_ALARM_TYPE, TYPE_ALARM_EVENT);
			String notificationMessage = "";
			String eventTitle = intent.getStringExtra("event_title");
			String dateString = intent.getStringExtra(KEY_ALARM_DATETIME);

			//	Bundle the state for the activity
			Intent intentForNotification = new Intent("com.galdador.android.intent.action.MARATHON_EVENT_NOTIFY");
			// The target is set explicitly by package and class, so the intent reaches
			// LoginActivity directly.
			intentForNotification.setClassName("com.galdador.acermarathon", "com.galdador.acermarathon.LoginActivity");
			intentForNotification.putExtra("event_uid", eventUid);
			intentForNotification.putExtra("event_acer_supported", acerSponsored);

			//	Use the hash of the alarm's unique id as request code and notification id,
			//	so every event's notification gets its own PendingIntent.
			mNotificationSN = (eventUid + "_" + alarmType).hashCode();
			PendingIntent pendingIntent = PendingIntent.getActivity(context, mNotificationSN, intentForNotification, PendingIntent.FLAG_ONE_SHOT);

			//	Play default notification sound
			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			String notifyTitle = context.getString(R.string.app_name);
			if (alarmType == TYPE_ALARM_EVENT) {
				notificationMessage = String.format(context.getString(R.string.notification_event_message), eventTitle, dateString);
			} else {
				notificationMessage = String.format(context.getString(R.string.notification_register_message), eventTitle, dateString);
			}

			//	Build message content
			Notification.Builder builder = new Notification.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(notifyTitle)
			.setContentText(notificationMessage)
			.setContentIntent(pendingIntent).setAutoCancel(true)
			.setSound(defaultSoundUri);

			//	Get notification manager instance

			NotificationManager notificationManager =
					(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			//	Send out notification
			notificationManager.notify(mNotificationSN, builder.build());

			//	Record this notification
			String alarmUid = intent.getStringExtra(KEY_ALARM_UID);
			// Storing already_notify=1 means the next updateReminderStatus puts this id into the
			// map, and addAlarm will not schedule it again.
			recordNotifiedReminder(context, alarmUid, alarmType, dateString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record alarm that had been notifed, to prevent duplicate notification
	 * @param context current context
	 * @param uid unique id of this alarm, in the pattern "eventUid_alarmType"
	 * @param alarmType EVENT or Register due type
	 * @param date date String for displaying
	 */
	private void recordNotifiedReminder(Context context, String uid, int alarmType, String date) {
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("type", alarmType);
		cv.put("datetime", date);
		cv.put("already_notify", 1);

		Uri uri = DbConstants.getDbUri("reminder");
		context.getContentResolver().insert(uri, cv);
	}

	/**
	 * Refills mMapReminder from the notified reminders. It then always triggers the all-events
	 * rescan, even when the cursor is null or empty.
	 */
	static class ReminderQueryHandler extends AsyncQueryHandler {
		/**
		 * Constructor
		 * @param contentResolver contentResolver object
		 */
		public ReminderQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		/**
		 * Handle query complete callback
		 * @param token token to identify callback
		 * @param cookie cookie to pass data
		 * @param cursor cursor object
		 */
		@Override
		protected synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor != null) {
				if (cursor.getCount() != 0) {
					int uidIndex = cursor.getColumnIndex("uid");
					cursor.moveToFirst();
					do {
						String uid = cursor.getString(uidIndex);
						Reminder.mMapReminder.put(uid, 1);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			updateAllReminders();
		}
	}

	/**
	 * Turns the event rows into calls to addAlarm or cancelAlarm. The token tells the handler
	 * whether the query was for all events or for a single one.
	 */
	static class EventQueryHandler extends AsyncQueryHandler {
		/**
		 * Constructor
		 * @param contentResolver contentResolver object
		 */
		public EventQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		/**
		 * Handle query complete callback
		 * @param token token to identify callback
		 * @param cookie cookie to pass data
		 * @param cursor cursor object
		 */
		@Override
		protected synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor == null) {
				return;
			}

			// If nothing matched, no alarm is set or cancelled.
			if (cursor.getCount() == 0) {
				cursor.close();
				return;
			}

			//	Create index for column
			int uidIndex = cursor.getColumnIndex("event_uid");
			int eventDateIndex = cursor.getColumnIndex("event_date");
			int dueDateIndex = cursor.getColumnIndex("event_register_due_date");
			int sponseredIndex = cursor.getColumnIndex("event_acer_supported");
			int titleIndex = cursor.getColumnIndex("event_title");

			cursor.moveToFirst();
			if (token == TOKEN_QUERY_ALL_DATE) {
				do {
					//	Get all data from cursor
					String uid = cursor.getString(uidIndex);
					String dataConcat = cursor.getString(eventDateIndex);
					String dueDate = cursor.getString(dueDateIndex);
					String acerSponsored = cursor.getString(sponseredIndex);
					String eventTitle = cursor.getString(titleIndex);

					//	Check whether this event has actual event date
					if (!dataConcat.equals("")) {
						//	Set alarm for actual event date
						Calendar cal = CalendarTool.dateStringToCalendar(dataConcat);
						Reminder.addAlarm(cal, uid, acerSponsored, eventTitle, TYPE_ALARM_EVENT);
					}
				} while (cursor.moveToNext());
			} else if (token == TOKEN_QUERY_SINGLE_FOLLOWED) {
				//	Get all data from cursor
				String uid = cursor.getString(uidIndex);
				String dataConcat = cursor.getString(eventDateIndex);
				String dueDate = cursor.getString(dueDateIndex);
				String acerSponsored = cursor.getString(sponseredIndex);
				String eventTitle = cursor.getString(titleIndex);

				//	Check whether this event has actual event date
				if (!dataConcat.equals("")) {
					//	Set alarm for actual event date
					Calendar cal = CalendarTool.dateStringToCalendar(dataConcat);
					Reminder.addAlarm(cal, uid, acerSponsored, eventTitle, TYPE_ALARM_EVENT);
				}
			} else if (token == TOKEN_QUERY_SINGLE_UNFOLLOWED) {
				//	Get all data from cursor
				String uid = cursor.getString(uidIndex);
				String dataConcat = cursor.getString(eventDateIndex);
				String dueDate = cursor.getString(dueDateIndex);
				String acerSponsored = cursor.getString(sponseredIndex);
				String eventTitle = cursor.getString(titleIndex);

				//	Check whether this event has actual event date
				if (!dataConcat.equals("")) {
					//	cancel alarm for actual event date
					Calendar cal = CalendarTool.dateStringToCalendar(dataConcat);
					Reminder.cancelAlarm(cal, uid, acerSponsored, eventTitle, TYPE_ALARM_EVENT);
				}
			}

			cursor.close();
		}
	}
}
