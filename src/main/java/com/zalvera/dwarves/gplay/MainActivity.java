/*
 * Game activity that StartActivity opens once expansion files are ready; it adds crash reporting
 * and names the receiver for local notifications.
 */
package com.zalvera.dwarves.gplay;

import android.os.Bundle;

import com.zalvera.breakpadintergation.CrashHandler;
import com.zalvera.dwarves.googlebilling.BillingActivity;

public class MainActivity extends BillingActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The crash handler is set up before super.onCreate, so it is already in place while the
		// billing base class runs its own setup.
		CrashHandler.init(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Class<?> getAlarmReceiverClass() {
		return LocalNotificationAlarmReceiver.class;
	}
}
