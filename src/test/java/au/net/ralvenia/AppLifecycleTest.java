/*
 * Drives the app with Robolectric through leaving and reopening it, with AppTestSupport doing the
 * launching, syncing and static resets that stand for a new process. One test leaves with back
 * twice and checks that a later launch in the same process still applies server changes. Another
 * fires a saved reminder alarm and a push message after resetApp, then follows each notification's
 * tap intent back to the main screen. The last recreates the activity after opening Settings and
 * counts the main screens. startApp must run before sync, which reads Util.club.
 */
package au.net.ralvenia;

import static au.net.ralvenia.AppTestSupport.idle;
import static au.net.ralvenia.AppTestSupport.menu;
import static au.net.ralvenia.AppTestSupport.tapRow;
import static au.net.ralvenia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.fragments.DetailsFragment;
import au.net.ralvenia.fragments.EventDetailFragment;
import au.net.ralvenia.fragments.EventReminderFragment;
import au.net.ralvenia.fragments.MainScreenFragment;
import au.net.ralvenia.gcm.GcmBroadcastReceiver;
import au.net.ralvenia.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Leaving the app and opening it again in the same process.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

	/** Back on the main screen or on a root screen finishes the activity, which Android then destroys. */
	private static void leaveWithBack() {
		RalveNiaActivity activity = AppTestSupport.main.get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// The controller runs the lifecycle steps that Android takes after finish.
		AppTestSupport.main.pause().stop().destroy();
	}

	@Test
	public void backLeavesTheAppAndALaunchInTheSameProcessSyncsAgain() throws Exception {
		AppTestSupport.startApp();
		AppTestSupport.sync();
		leaveWithBack();
		AppTestSupport.launch();
		tapRow(menu(), "Events");
		// This second leave starts from Events, a root screen, not from the main screen.
		leaveWithBack();

		RalveNiaActivity activity = AppTestSupport.launch();
		assertTrue(texts(activity.getWindow().getDecorView()).contains("Club Macquarie"));
		// Record 1 gets a new name and modifyDate 3000, so the name can only reach Util.club
		// through a sync run by the relaunched activity.
		AppTestSupport.serve(new JSONObject().put("id", 1).put("modifyDate", 3000).put("name", "Club Macquarie Lakeside"));
		AppTestSupport.sync();
		assertEquals("Club Macquarie Lakeside", Util.club.getName());
	}

	/** The main screen of a tapped notification, opened in a new process, shows Club Info and the menu. */
	private static RalveNiaActivity tap(Notification notification) throws Exception {
		// getSavedIntent gives the intent wrapped by the notification's PendingIntent, and launch
		// follows it through each activity it starts.
		RalveNiaActivity activity = AppTestSupport.launch(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(texts(activity.getWindow().getDecorView()).contains("Club Macquarie"));
		assertTrue(texts(menu()).containsAll(Arrays.asList("Club Info", "Events", "Settings")));
		return activity;
	}

	@Test
	public void inANewProcessAReminderAndAPushNotifyAndTheirTapsOpenTheApp() throws Exception {
		RalveNiaActivity activity = AppTestSupport.startApp();
		AppTestSupport.sync();
		EventDetailFragment.setEvent(DatabaseHelper.getInstance(null).getEventDAO().getByServerID(51));
		// Opens event 51's detail screen directly rather than through the menu.
		DetailsFragment.getInstance().replaceFragment(new EventDetailFragment(), "EventFragment");
		idle(300);
		activity.findViewById(R.id.actionbarRightNavigationText).performClick();
		idle(300);
		EventReminderFragment reminder = (EventReminderFragment) DetailsFragment.getInstance().getCurFragment();
		reminder.getView().findViewById(R.id.enableReminder).performClick();
		((EditText) reminder.getView().findViewById(R.id.hourEditText)).setText("1");
		// Saving with the reminder enabled and 1 in the hour field schedules the alarm read on the
		// next line.
		reminder.onRightNavigationItemClicked();
		// The PendingIntent is kept so that it can still be sent after resetApp has cleared the
		// app's statics.
		PendingIntent alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// The app is closed and its process ended; the alarm starts a new one.
		AppTestSupport.main.pause().stop().destroy();
		AppTestSupport.resetApp();
		alarm.send();
		idle(300);
		Notification reminded = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Jazz on the Lake", reminded.extras.getString(Notification.EXTRA_TEXT));
		// Delivering the reminder clears the event's alarm flag in the database.
		assertFalse(DatabaseHelper.getInstance(null).getEventDAO().getByServerID(51).isAlarmSet());
		tap(reminded);

		AppTestSupport.main.pause().stop().destroy();
		AppTestSupport.resetApp();
		// With the reminder's notification gone, the first notification and any size above zero
		// can only come from the push.
		notifications.cancelAll();
		// The broadcast names GcmBroadcastReceiver explicitly and links promotion 62, whose text
		// the tap must show.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(activity, GcmBroadcastReceiver.class)
				.putExtra("message", "Half-price coffee!").putExtra("from", "club").putExtra("linkedPromotion", 62L));
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notifications).size() > 0;
			}
		}, 15000);
		tap(shadowOf(notifications).getAllNotifications().get(0));
		// The linked promotion opens on the details pane after the main screen has loaded.
		idle(1000);
		List<String> shown = texts(DetailsFragment.getInstance().getCurFragment().getView());
		assertTrue(shown.toString(), shown.contains("Half-price coffee before 10am"));
	}

	/** A change the manifest does not take, such as a new language, recreates the main screen. */
	@Test
	public void aRecreatedActivityShowsOneMainScreenAgain() throws Exception {
		AppTestSupport.startApp();
		tapRow(menu(), "Settings");
		// After the recreate, the new activity must not add a main screen on top of the one the
		// fragment manager restores.
		AppTestSupport.main.recreate();
		AppTestSupport.menuLoaded();
		RalveNiaActivity activity = AppTestSupport.main.get();
		int mainScreens = 0;
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof MainScreenFragment) {
				mainScreens++;
			}
		}
		assertEquals(1, mainScreens);
		// The details pane's current fragment must still be attached to the new activity.
		assertTrue(DetailsFragment.getInstance().getCurFragment().isAdded());
		assertTrue(texts(activity.getWindow().getDecorView()).contains("Club Macquarie"));
	}
}
