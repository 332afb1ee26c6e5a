package com.zalvera.android.dwarves;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalvera.android.dwarves.util.AlarmReceiver;
import com.zalvera.android.dwarves.util.SafeTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game screen: the engine's view, and the calls the native game makes into Java.
 */
public abstract class DwarvesActivity extends Activity {

	/**
	 * Static, so it stays true across activity re-creation for the life of the process.
	 */
	protected static boolean msGameInitialized = false;

	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		setContentView(mGLSurfaceView);
		// The engine starts the native game on its GL thread; the game is ready once that has run
		mGLSurfaceView.queueEvent(new SafeTask() {

			@Override
			protected void runSafe() throws Throwable {
				// Hopping back to the UI thread keeps onGameInitialized and its overrides off the
				// GL thread.
				runOnUiThread(new SafeTask() {

					@Override
					protected void runSafe() throws Throwable {
						onGameInitialized();
					}

				});
			}

		});
	}

	public Cocos2dxGLSurfaceView getSurfaceView() {
		return mGLSurfaceView;
	}

	protected void onGameInitialized() {
		msGameInitialized = true;
	}

	/**
	 * Must name a receiver class that can take the alarm broadcast built below.
	 */
	public abstract Class<?> getAlarmReceiverClass();

	// Called by the native game: shows the message as a notification after the delay
	public void scheduleLocalNotification(String message, int delaySeconds) {
		Intent intent = new Intent(this, getAlarmReceiverClass());
		intent.putExtra(AlarmReceiver.EXTRA_MESSAGE, message);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new schedule
		// replaces the pending one and its message.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The long factor avoids int overflow: 3,000,000 s times 1000 would pass 2,147,483,647.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
	}
}
