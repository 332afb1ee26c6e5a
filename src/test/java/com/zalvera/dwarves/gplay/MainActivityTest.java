/*
 * Robolectric tests of the game screen's startup, billing and notifications, judged by the
 * messages recorded in msToldGame, by the dialogs shown and by the billing service installed into
 * the application. With billing installed, start records only "init" and shows no dialog; without
 * it, a billing-setup alert appears and nothing is recorded. Purchases are driven through
 * requestPurchase and the activity result, and notifications through the alarm the activity
 * schedules and the receiver class it names.
 */
package com.zalvera.dwarves.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalvera.android.dwarves.DwarvesActivity;
import com.zalvera.dwarves.googlebilling.BillingIntegration;
import com.zalvera.dwarves.googlebilling.NativeGameStandIn;
import com.zalvera.dwarves.googlebilling.PlayBillingServiceStandIn;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// A new process: nothing initialized or validated yet
		ReflectionHelpers.setStaticField(DwarvesActivity.class, "msGameInitialized", false);
		// Static state lives on across tests in one JVM, so it is reset here before every test.
		ReflectionHelpers.setStaticField(BillingIntegration.class, "msBillinigValidated", false);
		NativeGameStandIn.msToldGame.clear();
	}

	private MainActivity startGame() throws Exception {
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each step that hands work to other threads is followed by settle before anything is
		// asserted.
		StartExample.settle();
		return game;
	}

	private static BillingIntegration billing(MainActivity game) {
		return ReflectionHelpers.getField(game, "mBillingIntegration");
	}

	@Test
	public void gameInitializesAndSetsUpBilling() throws Exception {
		PlayBillingServiceStandIn.install(mApp);
		startGame();
		assertEquals(Arrays.asList("init"), NativeGameStandIn.msToldGame);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void withoutPlayBillingIsUnavailable() throws Exception {
		startGame();
		AlertDialog alert = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(mApp.getString(R.string.billing_setup_failed_alert_title), shadowOf(alert).getTitle());
		assertEquals(mApp.getString(R.string.billing_unavailable_message), shadowOf(alert).getMessage());
		// Without billing the game is not even told "init".
		assertEquals(Arrays.asList(), NativeGameStandIn.msToldGame);
	}

	@Test
	public void purchaseWhileUnpaidTellsTheGameOfTheFailure() throws Exception {
		PlayBillingServiceStandIn.install(mApp);
		// The service is installed but not set paid, so this purchase must end as "failed gold".
		billing(startGame()).requestPurchase("gold");
		StartExample.settle();
		assertEquals(Arrays.asList("init", "failed gold"), NativeGameStandIn.msToldGame);
	}

	@Test
	public void paidPurchaseIsGivenToTheGameAndConsumed() throws Exception {
		PlayBillingServiceStandIn play = PlayBillingServiceStandIn.install(mApp);
		MainActivity game = startGame();
		// Paid only after start, unlike the owned-at-setup test, so the item reaches the game
		// through the buy screen.
		play.setPaid(true);
		billing(game).requestPurchase("gold");
		StartExample.settle();
		// Google Play's buy screen answers with the purchase
		ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
		// The intent that the buy request started is used as the result data handed back below.
		request.send();
		Intent answer = shadowOf(mApp).getNextStartedActivity();
		// A request code off by one must be refused with false, which leaves the purchase pending
		// for the real answer on the next line.
		assertFalse(billing(game).handleActivityResult(request.requestCode + 1, Activity.RESULT_OK, answer));
		game.onActivityResult(request.requestCode, Activity.RESULT_OK, answer);
		StartExample.settle();
		assertEquals(Arrays.asList("init", "purchased gold"), NativeGameStandIn.msToldGame);
		// No owned items left shows that the purchase was consumed after being given to the game.
		assertEquals(0, play.getOwnedCount());
	}

	@Test
	public void itemOwnedAtSetupIsGivenToTheGameAndConsumed() throws Exception {
		PlayBillingServiceStandIn play = PlayBillingServiceStandIn.install(mApp);
		play.setPaid(true);
		// Buys "gold" on the service directly before the game starts, so the item is already owned
		// when setup runs.
		play.getBuyIntent(3, mApp.getPackageName(), "gold", "inapp", "");
		startGame();
		assertEquals(Arrays.asList("init", "purchased gold"), NativeGameStandIn.msToldGame);
		assertEquals(0, play.getOwnedCount());
	}

	@Test
	public void scheduledNotificationIsPostedAndOpensTheStart() throws Exception {
		// A 60-second delay; the test does not wait for it but calls the receiver directly with
		// the scheduled intent.
		startGame().scheduleLocalNotification("The dwarves are back", 60);
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		// The scheduled PendingIntent's saved intent is the one DwarvesActivity built, carrying
		// the message extra.
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(LocalNotificationAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
		new LocalNotificationAlarmReceiver().onReceive(mApp, alarm);
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The title, icon and tap target checked here are what this app's receiver subclass
		// supplies through AlarmReceiver's three hooks.
		assertEquals(mApp.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("The dwarves are back", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		assertEquals(StartActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
