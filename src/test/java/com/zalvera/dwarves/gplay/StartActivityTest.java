/*
 * Robolectric tests of how StartActivity starts the game, each using the StartExample helpers to
 * place files and launch the activity. With a main expansion file of the right size, MainActivity
 * is started and given that file's path. A file of the wrong size is deleted and the downloader's
 * refusal is shown instead. The tests also cover the alarm receiver restarting the download
 * service, removing an old assets folder, and a fatal alert when xapk_info.json cannot be read.
 */
package com.zalvera.dwarves.gplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void deliveredFilesStartTheGameWithTheirPaths() throws Exception {
		File expansion = StartExample.deliverExpansionFile(mApp);
		// launch has already run the started services and idled the looper, so by get()
		// StartActivity has made its choice between game and download.
		StartActivity activity = StartExample.launch().get();
		// getNextStartedActivity takes the next recorded intent from Robolectric's queue; null
		// would mean nothing was started.
		Intent game = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
		assertArrayEquals(new String[] { expansion.getPath() },
				game.getStringArrayExtra("com.zalvera.android.dwarves.vfs_files"));
		assertEquals(R.anim.game_fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void fileOfWrongSizeIsDeletedAndTheDownloadShowsTheRefusal() throws Exception {
		File expansion = StartExample.deliverExpansionFile(mApp);
		// One byte makes the length wrong. The test expects the file to be deleted and the
		// download service to report the unlicensed state in progress_status, since its licence
		// server refuses every request.
		Files.write(expansion.toPath(), new byte[] { 1 });
		StartActivity activity = StartExample.launch().get();
		assertFalse(expansion.exists());
		assertEquals(mApp.getString(R.string.state_failed_unlicensed), StartExample.text(activity, R.id.progress_status));
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void alarmRestartsTheDownloadService() {
		PendingIntent notification = PendingIntent.getActivity(mApp, 0, new Intent(mApp, StartActivity.class), 0);
		// The receiver is called directly, not through AlarmManager; the PendingIntent put in the
		// extra must arrive unchanged on the restarted service.
		new DownloaderAlarmReceiver().onReceive(mApp, new Intent(mApp, DownloaderAlarmReceiver.class)
				.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notification));
		Intent service = shadowOf(mApp).getNextStartedService();
		assertEquals(DwarvesDownloaderService.class.getName(), service.getComponent().getClassName());
		assertEquals(notification, service.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));
	}

	@Test
	public void deprecatedAssetsAreDeletedBeforeTheGame() throws Exception {
		File assets = new File("/data/data/" + mApp.getPackageName() + "/assets");
		// Thirty folders under assets/folder make the tree non-empty, so a single File.delete
		// could not remove it; the removal has to walk the tree.
		for (int i = 0; i < 30; ++i) {
			new File(assets, "folder/" + i).mkdirs();
		}
		StartExample.deliverExpansionFile(mApp);
		StartExample.launch();
		assertFalse(assets.exists());
		assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		// Removes the package data folder only if nothing else is left in it, since File.delete
		// fails on a non-empty folder.
		assets.getParentFile().delete();
	}

	@Test
	public void missingXapkInfoShowsTheFatalAlert() throws Exception {
		// Built directly rather than through launch, so no started services are run; settle then
		// lets the alert appear.
		Robolectric.buildActivity(WithoutAssets.class).setup();
		StartExample.settle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.fatal_error_title), shadowOf(alert).getTitle());
		assertTrue(shadowOf(alert).getMessage().toString().contains("xapk_info.json"));
	}

	/**
	 * getAssets returns an AssetManager created through its no-argument constructor by reflection,
	 * with no asset paths added; the test relies on this to make reading xapk_info.json fail.
	 */
	public static class WithoutAssets extends StartActivity {
		@Override
		public AssetManager getAssets() {
			return ReflectionHelpers.callConstructor(AssetManager.class);
		}
	}
}
