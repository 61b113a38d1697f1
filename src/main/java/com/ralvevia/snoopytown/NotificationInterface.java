package com.ralvevia.snoopytown;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * Static helper that schedules notifications through AlarmManager. init must run first, because
 * both other methods use app_context.
 */
public class NotificationInterface
{
	public static final String NOTIFICATION_ACTION_1 = "";
	public static final String NOTIFICATION_ACTION_2 = "";

	private static Context app_context;
	/**
	 * Request code of the last scheduled alarm. Alarms use codes 1..notification_id, and
	 * flushAllPendingNotifications walks them back down to 0.
	 */
	private static int notification_id = 0;

	public static void init(Context context)
	{
		app_context = context;
	}

	public static void notification(int id, int delay, String title, String text)
	{
		// Incremented before use so codes start at 1. A distinct code per call keeps
		// FLAG_UPDATE_CURRENT from overwriting the extras of an alarm still pending.
		notification_id++;

		// Build notification intent
		Intent intent = new Intent(app_context, NotificationReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("text", text);

		// Build Pending intent
		PendingIntent pending_intent = PendingIntent.getBroadcast(app_context, notification_id, intent,
		                               PendingIntent.FLAG_UPDATE_CURRENT);

		// Convert delay to milliseconds to store it in Calendar
		long millisDelay = delay * 1000L;

		// Get calendar instance to be able to select what time notification should be scheduled
		Calendar calendar = Calendar.getInstance();
		// delay is in seconds. For example, 90 gives a trigger time 90000 ms from now.
		calendar.setTimeInMillis(System.currentTimeMillis() + millisDelay);

		Log.e("GG-NotificationInterface", "planning a notification " + Integer.toString(notification_id) + " with id: " + Integer.toString(id) + " with text: " + text + " with delay: " + Integer.toString(delay));

		// Get AlarmManager instance
		AlarmManager am = (AlarmManager) app_context.getSystemService(Context.ALARM_SERVICE);

		// Add notification to do list
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
	}

	public static void flushAllPendingNotifications()
	{
		Log.e("GG-NotificationInterface", "flush pending notifications");

		// Rebuilds the intent without extras, which still matches, since PendingIntent matching
		// ignores extras. Codes are cancelled from notification_id down to 1, leaving the counter
		// at 0 for the next schedule.
		while (notification_id > 0)
		{
			Log.e("GG-NotificationInterface", "flush notification with id : " + notification_id);
			// Build notification intent
			Intent intent = new Intent(app_context, NotificationReceiver.class);

			// Build Pending intent
			PendingIntent pending_intent = PendingIntent.getBroadcast(app_context, notification_id, intent,
			                               PendingIntent.FLAG_UPDATE_CURRENT);

			// Obtain AlarmManager
			AlarmManager am = (AlarmManager) app_context.getSystemService(Context.ALARM_SERVICE);

			// Cancel the pending notification
			am.cancel(pending_intent);
			// Cancels the PendingIntent token as well as the alarm holding it.
			pending_intent.cancel();

			notification_id--;
		}
	}
}
