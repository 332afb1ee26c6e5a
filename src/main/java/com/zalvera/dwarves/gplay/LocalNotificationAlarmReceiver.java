/*
 * Supplies the app-specific parts of a local notification raised by the shared AlarmReceiver: the
 * activity to open, the small icon and the title text.
 */
package com.zalvera.dwarves.gplay;

import android.content.Context;
import android.content.Intent;

import com.zalvera.android.dwarves.util.AlarmReceiver;

public class LocalNotificationAlarmReceiver extends AlarmReceiver{

    @Override
    protected Intent getNotificationIntent(Context context, Intent alarmIntent) throws RuntimeException {
        // Tapping the notification opens StartActivity rather than MainActivity, so the launch
        // again passes through the expansion-file checks.
        return new Intent(context, StartActivity.class);
    }

    @Override
    protected int getSmallIcon(Context context, Intent alarmIntent) throws RuntimeException {
        return R.drawable.ic_launcher;
    }

    @Override
    protected CharSequence getContentTitle(Context context, Intent alarmIntent) throws RuntimeException {
        return context.getText(R.string.app_name);
    }
}
