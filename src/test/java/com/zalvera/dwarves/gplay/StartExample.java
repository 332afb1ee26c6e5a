/*
 * Starts the game as the launcher would, prints what each screen shows, and holds the helpers the
 * other tests share. launch builds StartActivity from a launcher intent. Between create and start
 * it runs and registers every service the activity started, then idles the main looper through
 * settle. start optionally places the main expansion file first, replays any intent StartActivity
 * started into MainActivity, and prints log entries at INFO or above.
 */
package com.zalvera.dwarves.gplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.zalvera.dwarves.googlebilling.NativeGameStandIn;
import com.zalvera.dwarves.googlebilling.PlayBillingServiceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as the launcher does, with Robolectric as the host, and prints what the screen shows.
 * mvn -B test -Dtest=StartExample [-Dexpansion.delivered=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Boolean.getBoolean reads a JVM system property and is true only for the text "true"
		// (case ignored), as set by -Dexpansion.delivered=true.
		if (Boolean.getBoolean("expansion.delivered")) {
			deliverExpansionFile(app);
		}
		PlayBillingServiceStandIn.install(app);
		StartActivity start = launch().get();
		print("StartActivity", start);
		System.out.println("  status:   " + text(start, R.id.progress_status));
		System.out.println("  fraction: " + text(start, R.id.progress_fraction));
		System.out.println("  percent:  " + text(start, R.id.progress_percentage));
		// Null when StartActivity started no activity, for example when it went on to download or
		// showed an alert.
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started != null) {
			System.out.println("started " + started.getComponent().getClassName() + " with vfs_files "
					+ String.join(", ", started.getStringArrayExtra("com.zalvera.android.dwarves.vfs_files")));
			// Robolectric only records startActivity, so the recorded intent is fed to a fresh
			// MainActivity to run the game's side.
			MainActivity game = Robolectric.buildActivity(MainActivity.class, started).setup().get();
			settle();
			print("MainActivity", game);
			System.out.println("  the game was told: " + NativeGameStandIn.msToldGame);
		} else {
			System.out.println("started no activity");
		}
		// ShadowLog keeps every level; only INFO, WARN, ERROR and ASSERT entries are printed.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type >= Log.INFO) {
				System.out.println("log " + item.tag + ": " + item.msg);
			}
		}
	}

	// Google Play's part: the placeholder main expansion file where the game looks for it
	static File deliverExpansionFile(Application app) throws Exception {
		// Version code 1 and the main flag give main.1.<package>.obb with the Helpers shown here.
		String name = Helpers.getExpansionAPKFileName(app, true, 1);
		File target = new File(Helpers.generateSaveFileName(app, name));
		target.getParentFile().mkdirs();
		// Copies a prepared file from stubs/obb, relative to the working directory, to the obb
		// path; REPLACE_EXISTING lets repeated runs overwrite it. If the source is absent,
		// Files.copy throws.
		Files.copy(new File("stubs/obb/" + name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	// The launcher's part, then Android's: services started are run and bound, the looper idles
	static ActivityController<StartActivity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StartActivity.class);
		// Only create runs at first, so services started in onCreate are run and their binders
		// registered before start and resume.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launcher)
				.create();
		runStartedServices(app);
		controller.start().resume().visible();
		settle();
		return controller;
	}

	@SuppressWarnings("unchecked")
	static void runStartedServices(Application app) throws Exception {
		Intent intent;
		// Drains the queue, including any service started by a service just created here.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// create then onStartCommand with flags 0 and start id 1, as Android would call them;
			// a download service does its whole licence check inside this call.
			Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
			// The binder from onBind is registered under an intent naming only the service class,
			// the same form the client's connect uses for bindService.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
					new ComponentName(app, type), service.onBind(intent));
		}
	}

	// Runs the main looper until background threads have had their time
	static void settle() throws InterruptedException {
		// 50 rounds with 10 ms sleeps give background threads about half a second; each idle runs
		// what they posted to the main looper. Slower work is not waited for.
		for (int i = 0; i < 50; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// INVISIBLE and GONE both give "(hidden)", so stale text in a hidden view is not reported.
		return (view.getVisibility() == TextView.VISIBLE) ? view.getText().toString() : "(hidden)";
	}

	private static void print(String name, Activity activity) {
		System.out.println(name + (activity.isFinishing() ? " (finished)" : ""));
		// getLatestAlertDialog is the last dialog created; it is printed only while still showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
	}
}
