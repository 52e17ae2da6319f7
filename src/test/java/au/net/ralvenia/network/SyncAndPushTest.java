/*
 * Runs the started app against ClubServer and checks its background work. That covers the first
 * sync and club image download, later syncs of records given to AppTestSupport.serve and the menu
 * counts they produce, and the push switch registering and unregistering tokens. It also covers
 * pushes handled by GcmBroadcastReceiver with and without a live activity, and a package replace
 * that makes the worker swap the push token. start gives each test a fresh app. restoreData points
 * ClubServer.dataDir back at stubs/data, because that folder, like the server's pushTokens and up
 * flag, is shared through system properties by every test in the process.
 */
package au.net.ralvenia.network;

import static au.net.ralvenia.AppTestSupport.idle;
import static au.net.ralvenia.AppTestSupport.menu;
import static au.net.ralvenia.AppTestSupport.tapRow;
import static au.net.ralvenia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import au.net.ralvenia.AppTestSupport;
import au.net.ralvenia.R;
import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.broadcast.OnPackageReplacedReceiver;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.fragments.DetailsFragment;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.fragments.util.PromotionUtil;
import au.net.ralvenia.gcm.GcmBroadcastReceiver;
import au.net.ralvenia.util.Util;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ClubServer;

/**
 * The background sync and club images, push on and off, pushes received, and the app updated.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAndPushTest {

	/**
	 * The activity from startApp, used to find views; one test destroys it and then reads
	 * RalveNiaActivity.getActivity() instead.
	 */
	private RalveNiaActivity activity;

	@Before
	public void start() throws Exception {
		activity = AppTestSupport.startApp();
	}

	@After
	public void restoreData() {
		// Without this reset, a folder set during one test would feed the server in the next.
		ClubServer.dataDir().set(new File("stubs/data"));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Background work finishes at no fixed time, so tests wait on its visible result with a
		// shared 15000 limit.
		AppTestSupport.waitFor(condition, 15000);
	}

	@Test
	public void syncBringsNewChangedAndHiddenRecordsAndTheClubImagesAreDownloaded() throws Exception {
		// The images arrive after startApp with no call from the test, so it waits until the club
		// record names both files.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "ClubLogo.jpg".equals(Util.club.getClubLogo()) && "BackgroundImage.jpg".equals(Util.club.getBackgroundImage());
			}
		});
		// A non-empty file shows the bytes were written, not only the name stored.
		assertTrue(new File(Util.clubImagesPath, "ClubLogo.jpg").length() > 0);

		AppTestSupport.sync();
		assertEquals(2000, Util.club.getLastSyncTime());
		// containsAll checks only that each label and count is present, not that a count follows
		// its label.
		assertTrue(texts(menu()).containsAll(java.util.Arrays.asList("Events", "4", "Promotions", "2", "The Bistro")));

		// Record 1 gets a new name, event 52 becomes hidden and promotion 70 is new, all at
		// modifyDate 3000 so the next sync picks them up.
		AppTestSupport.serve(new JSONObject().put("id", 1).put("modifyDate", 3000).put("name", "Club Macquarie Lakeside"),
				new JSONObject().put("id", 52).put("modifyDate", 3000).put("hidden", true),
				new JSONObject("{\"type\": \"Promotion\", \"id\": 70, \"createDate\": 3000, \"modifyDate\": 3000, \"hidden\": false,"
						+ " \"membersOnly\": false, \"vipOnly\": false, \"consumable\": false, \"text\": \"Free parking on Sundays\","
						+ " \"clubLocation\": 11, \"club\": 1}"));
		AppTestSupport.sync();
		// The sync time becomes the largest served modifyDate, 3000.
		assertEquals(3000, Util.club.getLastSyncTime());
		List<String> menu = texts(menu());
		// Hiding event 52 drops the event count from 4 to 3 and promotion 70 raises promotions
		// from 2 to 3; the list is the message so a failure shows the whole menu.
		assertTrue(menu.toString(), menu.containsAll(java.util.Arrays.asList("Events", "3", "Promotions", "3")));
		tapRow(menu(), "Settings");
		tapRow(menu(), "Club Info");
		assertEquals("Club Macquarie Lakeside", texts(activity.findViewById(R.id.actionbarTitle)).get(0));
		tapRow(menu(), "Promotions");
		// The promotions list may fill in after the tap returns, so the test waits for the new
		// text.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(DetailsFragment.getInstance().getCurFragment().getView()).contains("Free parking on Sundays");
			}
		});
	}

	@Test
	public void aMenuReloadAskedForDuringALoadRunsAfterIt() throws Exception {
		AppTestSupport.sync();
		List<String> menu = texts(menu());
		// A count sits in the entry right after its label.
		assertEquals("4", menu.get(menu.indexOf("Events") + 1));
		// Holding the lock on PromotionUtil.class keeps the first load waiting until the block
		// ends, so the second reloadMenu arrives while that load is still running.
		synchronized (PromotionUtil.class) {
			// A load, as a sync's Club record starts one, has counted the events and now waits
			// for the promotions while the sync stores a hidden event and asks for a reload.
			MenuFragment.reloadMenu();
			// Gives the first load time to reach the lock before the event is hidden.
			idle(300);
			Event trivia = DatabaseHelper.getInstance(null).getEventDAO().getByServerID(52);
			trivia.setHidden(true);
			DatabaseHelper.getInstance(null).getEventDAO().update(trivia);
			// If this request were dropped, the menu would keep the count of 4 read before the
			// event was hidden.
			MenuFragment.reloadMenu();
		}
		// Leaving the block lets the first load finish, and the reload asked for meanwhile then
		// counts 3.
		AppTestSupport.menuLoaded();
		menu = texts(menu());
		assertEquals("3", menu.get(menu.indexOf("Events") + 1));
	}

	@Test
	public void syncKeepsItsTimeWhenNothingIsNewerOrARecordFails() throws Exception {
		AppTestSupport.sync();
		JSONObject nothing = ServerRequestHandler.getInstance().getUpdatesAfter();
		// With nothing newer, ClubServer returns the timestamp it was sent as updateTime.
		assertEquals(2000, nothing.getLong("updateTime"));
		assertEquals(2000, Util.club.getLastSyncTime());

		// Event 55 is one whose storing fails, so the sync time must stay at 2000 even though the
		// server's updateTime is 3000.
		AppTestSupport.serve(new JSONObject().put("type", "Event").put("id", 55).put("createDate", 3000).put("modifyDate", 3000).put("hidden", false)
				.put("name", "Broken").put("dateAndTime", System.currentTimeMillis() + 86400000L).put("categories", new JSONArray()));
		ServerRequestHandler.getInstance().getUpdatesAfter();
		assertEquals(2000, Util.club.getLastSyncTime());
	}

	/**
	 * Opens Settings and waits briefly so the settings view exists before the switch is looked up.
	 */
	private Switch pushSwitch() throws Exception {
		tapRow(menu(), "Settings");
		idle(300);
		return (Switch) activity.findViewById(R.id.togglebutton);
	}

	@Test
	public void pushSwitchRegistersAndUnregistersWithTheServer() throws Exception {
		Switch push = pushSwitch();
		push.performClick();
		idle(1500);
		// The token is read after registering so the test can check that the server holds that
		// exact token.
		final String token = Util.getPreference(activity, "gcmToken", "");
		assertTrue(push.isChecked());
		assertEquals("true", Util.getPreference(activity, "gcmEnabled", ""));
		// pushTokens holds every token registered and not since unregistered.
		assertTrue(AppTestSupport.server().pushTokens.contains(token));

		push.performClick();
		idle(1500);
		assertFalse(push.isChecked());
		assertEquals("false", Util.getPreference(activity, "gcmEnabled", ""));
		// unregisterPushToken removed the token from the server's set.
		assertFalse(AppTestSupport.server().pushTokens.contains(token));

		// While up is false every request gets 503; ShadowDialog.reset clears earlier dialogs so
		// only this attempt's alert is counted.
		AppTestSupport.server().up.set(false);
		ShadowDialog.reset();
		push.performClick();
		idle(2500);
		// up is shared through the system property, so it is set back before any assert can fail
		// and leave the server down.
		AppTestSupport.server().up.set(true);
		// The failed registration leaves the switch off.
		assertFalse(push.isChecked());
		// Turning the switch back starts no unregister request, which would say so again.
		assertEquals("[Server not reachable.]", AppTestSupport.alertMessages().toString());
	}

	/**
	 * Builds the intent GcmBroadcastReceiver gets for a push, with the linked promotion given as a
	 * long, as a String, or left out.
	 */
	private Intent push(String message, Object promotion) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(activity, GcmBroadcastReceiver.class)
				.putExtra("message", message).putExtra("from", "club");
		// The cast picks the putExtra overload, so the extra keeps the type of the argument.
		if (promotion instanceof Long) {
			intent.putExtra("linkedPromotion", (Long) promotion);
		} else if (promotion != null) {
			intent.putExtra("linkedPromotion", (String) promotion);
		}
		return intent;
	}

	@Test
	public void pushedPromotionIsFetchedWhenUnknownAndViewOpensIt() throws Exception {
		// Promotion 62 is not stored before the push, so showing it needs a lookupPromotion call
		// to the server.
		assertEquals(null, DatabaseHelper.getInstance(null).getPromotionDAO().getByServerID(62, false));
		activity.sendBroadcast(push("Half-price coffee!", 62L));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New Promotion", shadowOf(dialog).getTitle().toString());
		// A single push must raise a single dialog.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		assertNotNull(DatabaseHelper.getInstance(null).getPromotionDAO().getByServerID(62, false));
		// The positive button opens the promotion in the details pane.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1000);
		assertTrue(texts(DetailsFragment.getInstance().getCurFragment().getView()).contains("Half-price coffee before 10am"));

		// Resetting makes the latest dialog the one for the next push.
		ShadowAlertDialog.reset();
		// The same id sent as a String must be handled too.
		activity.sendBroadcast(push("Coffee again", "62"));
		idle(1500);
		assertEquals("Coffee again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ShadowAlertDialog.reset();
		// With no linked promotion, the push is shown as a message titled with the club's name.
		activity.sendBroadcast(push("The bar opens at noon", null));
		idle(1500);
		assertEquals("New Message From : Club Macquarie", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void viewOnAPushedPromotionThatNobodyHoldsShowsNothing() throws Exception {
		// ClubServer answers lookupPromotion with an error when no record has the id.
		activity.sendBroadcast(push("Gone", 999L));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1000);
		// The title still shows the club's name, so no promotion was opened.
		assertEquals("Club Macquarie", texts(activity.findViewById(R.id.actionbarTitle)).get(0));
		assertEquals(null, DatabaseHelper.getInstance(null).getPromotionDAO().getByServerID(999, false));
	}

	@Test
	public void withNoActivityAPushIsANotificationThatOpensThePromotion() throws Exception {
		AppTestSupport.sync();
		// With the main activity destroyed, the push must arrive as a notification instead of a
		// dialog.
		AppTestSupport.main.pause().stop().destroy();
		activity.sendBroadcast(push("Seafood buffet this week", 66L));
		final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notifications).size() > 0;
			}
		});
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Seafood buffet this week", notification.extras.getString(Notification.EXTRA_TEXT));

		// The saved intent is what a tap on the notification would start, so a new activity is
		// built from it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(RalveNiaActivity.class, open).setup();
		AppTestSupport.menuLoaded();
		idle(1000);
		// The first activity was destroyed, so the new one is reached through getActivity.
		assertEquals("Promotions", texts(RalveNiaActivity.getActivity().findViewById(R.id.actionbarTitle)).get(0));
		assertTrue(texts(DetailsFragment.getInstance().getCurFragment().getView()).contains("This week: seafood buffet"));
	}

	@Test
	public void afterAnUpdateTheWorkerReplacesThePushToken() throws Exception {
		Switch push = pushSwitch();
		push.performClick();
		idle(1500);
		final String oldToken = Util.getPreference(activity, "gcmToken", "");

		// Setting lastUpdateTime to now makes the package look freshly updated to any code that
		// reads it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).lastUpdateTime = System.currentTimeMillis();
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + activity.getPackageName()))
				.setClass(activity, OnPackageReplacedReceiver.class).putExtra(Intent.EXTRA_REPLACING, true);
		// The receiver should set gcmShouldReRegister to true, which the test then waits for.
		activity.sendBroadcast(replaced);
		idle(300);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "true".equals(Util.getPreference(activity, "gcmShouldReRegister", ""));
			}
		});

		// After RequestHandler is told work is available, the test waits for gcmShouldReRegister
		// to return to false, which marks the token as replaced.
		RequestHandler.getInstance().requestAvailable();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "false".equals(Util.getPreference(activity, "gcmShouldReRegister", ""));
			}
		});
		String newToken = Util.getPreference(activity, "gcmToken", "");
		// replacePushToken removes the old token and adds the new one, so only the new one is
		// held.
		assertFalse(newToken.equals(oldToken));
		assertTrue(AppTestSupport.server().pushTokens.contains(newToken));
		assertFalse(AppTestSupport.server().pushTokens.contains(oldToken));
	}
}
