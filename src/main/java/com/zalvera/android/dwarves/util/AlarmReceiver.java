/*
 * Turns an alarm broadcast into a posted notification. The text comes from the intent's
 * EXTRA_MESSAGE extra, while the tap target, icon and title come from the three subclass hooks,
 * each given the context and the alarm intent. Any failure while building or posting is logged and
 * not thrown out of onReceive.
 */
package com.zalvera.android.dwarves.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Posts the local notification that an alarm set by DwarvesActivity carries.
 */
public abstract class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	public static final String EXTRA_MESSAGE = "com.zalvera.android.dwarves.NotificationMessage";

	/**
	 * A fixed id, so a new notification replaces the one still shown instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent, whose extras are refreshed by the latest call.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					getNotificationIntent(context, intent), PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(getSmallIcon(context, intent))
					.setContentTitle(getContentTitle(context, intent))
					.setContentText(intent.getStringExtra(EXTRA_MESSAGE))
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.build();
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, notification);
		} catch (Throwable error) {
			Log.e(TAG, "Failed to post the notification", error);
		}
	}

	protected abstract Intent getNotificationIntent(Context context, Intent alarmIntent) throws RuntimeException;

	protected abstract int getSmallIcon(Context context, Intent alarmIntent) throws RuntimeException;

	protected abstract CharSequence getContentTitle(Context context, Intent alarmIntent) throws RuntimeException;
}
