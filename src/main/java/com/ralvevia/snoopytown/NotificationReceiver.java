package com.ralvevia.snoopytown;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

/**
 * Handles broadcasts scheduled by NotificationInterface.notification and posts a notification that
 * opens MainActivity.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e("", "[NotificationReceiver] onReceive -> firing notification");

		Bundle extras = intent.getExtras();

		int notification_id = extras.getInt("id");
		String notification_title = extras.getString("title");
		String notification_body = extras.getString("text");

		// When both title and text are empty, nothing is shown.
		if (notification_title.equals("") && notification_body.equals(""))
			return;

		// Name of the "ic_launcher" image which contains the icon
		String package_name = context.getPackageName();
		Resources resources = context.getResources();
		// The icon is looked up by name at runtime; getIdentifier returns 0 when no such drawable
		// exists.
		int small_icon_identifier = resources.getIdentifier("ic_launcher", "drawable", package_name);

		// No title? Use app name instead
		if (notification_title.equals(""))
			notification_title = resources.getString(R.string.app_name);

		NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(GameApplication.APP_CONTEXT)
		                .setSmallIcon(small_icon_identifier);

		if (notification_title.equals(""))
			notification_builder.setContentTitle(notification_body);
		else
			notification_builder.setContentTitle(notification_title)
			.setContentText(notification_body);

		// Creates an intent that opens the main activity
		Intent resultIntent = new Intent(GameApplication.APP_CONTEXT, MainActivity.class);

		// The parent stack makes Back from MainActivity follow its declared parent instead of
		// leaving the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(GameApplication.APP_CONTEXT);
		stackBuilder.addParentStack(MainActivity.class);

		// Adds the intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Every notification shares request code 0, so they all reuse one PendingIntent.
		// resultIntent carries no extras, so nothing is lost.
		PendingIntent resultPendingIntent =
		                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach PendingIntent - intent wrapper providing ability to execute arbitrary intent
		notification_builder.setContentIntent(resultPendingIntent);

		// Show the notification
		NotificationManager notification_manager = (NotificationManager) GameApplication.APP_CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the caller's id, so a later notification with the same id replaces one still on
		// screen.
		notification_manager.notify(notification_id, notification_builder.build());
	}
}
