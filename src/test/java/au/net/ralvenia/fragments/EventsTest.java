/*
 * Exercises the events screens of the running app: the calendar and its day list, event details,
 * setting and clearing reminders, and what happens when a reminder alarm fires. Each test starts
 * the app and syncs it with the stub server, so the events come from the stub records. Event times
 * are read from those records and turned into calendar days with Util.getDateForCalender, so the
 * checks adapt to the day the tests run. Reminders are checked through Robolectric's shadows of
 * the alarm manager, the alert dialogs and the notification manager.
 */
package au.net.ralvenia.fragments;

import static au.net.ralvenia.AppTestSupport.idle;
import static au.net.ralvenia.AppTestSupport.menu;
import static au.net.ralvenia.AppTestSupport.tapRow;
import static au.net.ralvenia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.net.ralvenia.AppTestSupport;
import au.net.ralvenia.R;
import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.customcontrols.ClubsTableView;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.receiver.EventReminderReciever;
import au.net.ralvenia.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ClubServer;

/**
 * The events calendar, event details and reminders, from the menu's Events row.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/**
	 * Activity from startApp, set again before each test.
	 */
	private RalveNiaActivity activity;

	@Before
	public void start() throws Exception {
		activity = AppTestSupport.startApp();
		AppTestSupport.sync();
	}

	/**
	 * Finds a ClubsTableView by id in the view of the screen currently in the detail pane.
	 */
	private static ClubsTableView table(int id) {
		return (ClubsTableView) DetailsFragment.getInstance().getCurFragment().getView().findViewById(id);
	}

	/**
	 * Formats a millisecond time as yyyy-MM-dd, the form the calendar's day cells carry as tags,
	 * as the findViewWithTag calls below rely on.
	 */
	private static String day(long time) {
		return Util.getDateForCalender(time, "yyyy-MM-dd");
	}

	/**
	 * Reads an event's dateAndTime from the stub records; an unknown id fails the test.
	 */
	private static long eventTime(long id) throws Exception {
		for (JSONObject record : ClubServer.records()) {
			if (record.getLong("id") == id) {
				return record.getLong("dateAndTime");
			}
		}
		throw new AssertionError();
	}

	/**
	 * The event is handed over through the static setEvent before a new EventDetailFragment, built
	 * without arguments, is shown.
	 */
	private EventDetailFragment openEvent(long id) throws Exception {
		Event event = DatabaseHelper.getInstance(null).getEventDAO().getByServerID(id);
		EventDetailFragment.setEvent(event);
		DetailsFragment.getInstance().replaceFragment(new EventDetailFragment(), "EventFragment");
		idle(300);
		return (EventDetailFragment) DetailsFragment.getInstance().getCurFragment();
	}

	/** The event screen's "Remind me". */
	private EventReminderFragment remind() throws Exception {
		// The right action text on the event screen opens the reminder screen.
		activity.findViewById(R.id.actionbarRightNavigationText).performClick();
		idle(300);
		return (EventReminderFragment) DetailsFragment.getInstance().getCurFragment();
	}

	/**
	 * Enters the hours, saves, and returns the message of any alert that appeared, or null when
	 * none did.
	 */
	private static String saveReminder(EventReminderFragment reminder, String hours) throws Exception {
		((EditText) reminder.getView().findViewById(R.id.hourEditText)).setText(hours);
		reminder.onRightNavigationItemClicked();
		idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null) {
			return null;
		}
		// Clears the recorded dialogs so that the next call cannot pick up this one again.
		ShadowAlertDialog.reset();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void calendarListsTheDaysEventsAndARowOpensItsEvent() throws Exception {
		assertTrue(texts(menu()).contains("4"));
		tapRow(menu(), "Events");
		idle(500);
		EventsFragment events = (EventsFragment) DetailsFragment.getInstance().getCurFragment();

		List<String> today = new ArrayList<String>();
		// Events 54 and 51 are expected in today's list only when their stub time falls on the
		// current date, so the check holds whatever the date.
		for (long id : new long[] { 54, 51 }) {
			if (day(eventTime(id)).equals(day(System.currentTimeMillis()))) {
				today.add(id == 54 ? "Happy Hour" : "Jazz on the Lake");
			}
		}
		List<String> listed = texts(table(R.id.eventTableView));
		// Trivia Night, which is on another day, must not be listed.
		assertTrue(listed.toString(), listed.containsAll(today) && !listed.contains("Trivia Night"));

		// The arrows move between months; the day of the Trivia Night is marked.
		ViewGroup calendar = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.eventCalenderView).getView();
		// In the header, child 0 goes back one month, child 1 shows the month and child 2 goes
		// forward one month.
		ViewGroup header = (ViewGroup) calendar.getChildAt(0);
		String month = ((TextView) header.getChildAt(1)).getText().toString();
		header.getChildAt(2).performClick();
		// Forward then back returns to the starting month.
		assertFalse(month.equals(((TextView) header.getChildAt(1)).getText().toString()));
		header.getChildAt(0).performClick();
		assertEquals(month, ((TextView) header.getChildAt(1)).getText().toString());
		String trivia = day(eventTime(52));
		// If Trivia Night's day is not in the month shown, one step forward is expected to bring
		// it into view.
		if (calendar.findViewWithTag(trivia) == null) {
			header.getChildAt(2).performClick();
		}
		// A day with an event carries a ColorDrawable background.
		assertTrue(calendar.findViewWithTag(trivia).getBackground() instanceof ColorDrawable);
		calendar.findViewWithTag(trivia).performClick();
		idle(300);
		// Tapping the day lists its events, with Trivia Night first.
		assertEquals("Trivia Night", texts(table(R.id.eventTableView)).get(0));

		tapRow(table(R.id.eventTableView), "Trivia Night");
		assertTrue(DetailsFragment.getInstance().getCurFragment() instanceof EventDetailFragment);
		assertEquals("Trivia Night", texts(activity.findViewById(R.id.actionbarTitle)).get(0));
	}

	@Test
	public void eventDetailsShowShareContactAndAddressAndTheReminderOnlyForLaterEvents() throws Exception {
		openEvent(53);
		List<String> rows = texts(table(R.id.genericTableView));
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Post to Facebook", "Tweet", "Macquarie Sailing", "02 5550 0300",
				"Marina Point,Belmont,NSW,2280,Australia,")));
		// Event 53 shows the right action container, the reminder, in the action bar.
		assertTrue(activity.findViewById(R.id.actionbarRightContainer).isShown());
		// Directions lead to the address shown, the offsite one.
		tapRow(table(R.id.genericTableView), "Marina Point,Belmont,NSW,2280,Australia,");
		String directions = shadowOf(activity).getNextStartedActivity().getDataString();
		assertTrue(directions, directions.contains("daddr=-33.0349,151.6602"));

		activity.findViewById(R.id.actionbarLeftView).performClick();
		idle(300);
		openEvent(54);
		// Event 54 shows the club location's address and hides the reminder action.
		assertTrue(texts(table(R.id.genericTableView)).contains("1 Lake Street,Argenton,NSW,2284,Australia,"));
		assertFalse(activity.findViewById(R.id.actionbarRightContainer).isShown());
	}

	@Test
	public void reminderHoursAreCheckedAndSaveSetsTheAlarm() throws Exception {
		openEvent(51);
		EventReminderFragment reminder = remind();
		// Turns the reminder on before hours are entered.
		reminder.getView().findViewById(R.id.enableReminder).performClick();
		assertEquals("Please enter at least 1 hour.", saveReminder(reminder, "0"));
		assertEquals("Please enter at least 1 hour.", saveReminder(reminder, "-2"));
		// Zero, negative and non-numeric hours all give the same minimum message.
		assertEquals("Please enter at least 1 hour.", saveReminder(reminder, "1a"));
		assertTrue(DetailsFragment.getInstance().getCurFragment() == reminder);
		// More than 2 hours gives the maximum message, and after each rejection the reminder
		// screen stays current.
		assertEquals("The reminder can be at most 2 hours.", saveReminder(reminder, "5"));
		// The hours can be corrected on the same screen.
		assertTrue(DetailsFragment.getInstance().getCurFragment() == reminder);
		assertNull(saveReminder(reminder, "1"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Event event = DatabaseHelper.getInstance(null).getEventDAO().getByServerID(51);
		// With 1 hour, the trigger is the event time converted from GMT to local by Util, less 1 ×
		// 3600000 ms.
		long expected = Util.gmtLongToLocalLongConverstion(event.getDateAndTime().getTime()) - 3600000L;
		assertEquals(expected, alarm.triggerAtTime);
		// The alarm's PendingIntent carries the event's server id, 51, as a long extra.
		assertEquals(51, shadowOf(alarm.operation).getSavedIntent().getLongExtra("EventServerID", 0));
		assertTrue(event.isAlarmSet());
		// The event row is updated too: its alarm flag is set and its expiry equals the trigger
		// time.
		assertEquals(expected, event.getAlarmExpieryTime());

		reminder = remind();
		// Reopening the reminder screen shows the saved hours.
		assertEquals("1", ((EditText) reminder.getView().findViewById(R.id.hourEditText)).getText().toString());
		// Turning the reminder off cancels the scheduled alarm and resets the stored flag and
		// expiry to false and 0.
		reminder.getView().findViewById(R.id.enableReminder).performClick();
		assertNull(alarms.getNextScheduledAlarm());
		event = DatabaseHelper.getInstance(null).getEventDAO().getByServerID(51);
		assertFalse(event.isAlarmSet());
		assertEquals(0, event.getAlarmExpieryTime());
	}

	@Test
	public void firedReminderOffersTheEventOrANotification() throws Exception {
		// The intent is sent straight to the receiver with the same extra the alarm's intent
		// carries.
		Intent alarm = new Intent(activity, EventReminderReciever.class).putExtra("EventServerID", 51L);
		activity.sendBroadcast(alarm);
		idle(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reminder", shadowOf(dialog).getTitle().toString());
		assertEquals("Jazz on the Lake", shadowOf(dialog).getMessage().toString());
		// The neutral button leaves an alarm scheduled.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(100);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.getNextScheduledAlarm());

		activity.sendBroadcast(alarm);
		idle(300);
		// The positive button opens the event, and afterwards no alarm is scheduled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(300);
		assertEquals("Jazz on the Lake", texts(activity.findViewById(R.id.actionbarTitle)).get(0));
		assertNull(alarms.getNextScheduledAlarm());

		// Once the main activity is destroyed, the receiver posts a notification instead of
		// showing a dialog.
		AppTestSupport.main.pause().stop().destroy();
		activity.sendBroadcast(alarm);
		idle(300);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Jazz on the Lake", shadowOf(notifications).getNotification(0).extras.getString("android.text"));
		// After the notification the event's alarm flag is off.
		assertFalse(DatabaseHelper.getInstance(null).getEventDAO().getByServerID(51).isAlarmSet());
	}
}
