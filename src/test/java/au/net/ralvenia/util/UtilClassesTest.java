/*
 * Checks rules of helper classes under Robolectric. Predicate.filterPromotions empties its target
 * and keeps input order, and RalveNiaTimer keeps one pending location task per id. CalendarView
 * marks event days and reports the tapped day, and Util turns GMT times into local clock times
 * whatever the locale.
 */
package au.net.ralvenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import au.net.ralvenia.customviews.CalendarView;
import au.net.ralvenia.db.table.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules carried by the util and view classes that the app's code calls.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilClassesTest {

	@Test
	public void promotionFilterKeepsOnlyAcceptedItemsInOrderAndEmptiesTheTargetFirst() {
		// The target starts with 99, so the result shows it is emptied before filling.
		List<Integer> target = new ArrayList<Integer>(Arrays.asList(99));
		// With isConsumable true the predicate keeps even numbers: 5, 2, 4, 1, 6 gives 2, 4, 6 in
		// input order.
		Predicate.filterPromotions(Arrays.asList(5, 2, 4, 1, 6), target, true, new IPredicate<Integer>() {
			@Override
			public boolean apply(Integer item, boolean isConsumable) {
				return isConsumable && item % 2 == 0;
			}
		});
		assertEquals(Arrays.asList(2, 4, 6), target);
	}

	@Test
	public void aLocationTimerReplacesThePendingOneAndANullTaskOnlyCancels() {
		TimerTask first = new RalveNiaTimer.LocationTargetedPromotionTask(true, 5, "LocationTargetedPromotion");
		TimerTask second = new RalveNiaTimer.LocationTargetedPromotionTask(true, 5, "LocationTargetedPromotion");
		TimerTask other = new RalveNiaTimer.LocationTargetedPromotionTask(true, 6, "LocationTargetedPromotion");
		// Timers are held per id, 5 or 6; the third call replaces first, and the fourth, with a
		// null task, cancels other without scheduling anything.
		RalveNiaTimer.startLocationTargetedTimer(5, 600000L, first);
		RalveNiaTimer.startLocationTargetedTimer(6, 600000L, other);
		RalveNiaTimer.startLocationTargetedTimer(5, 600000L, second);
		RalveNiaTimer.startLocationTargetedTimer(6, 0, null);

		// cancel() answers true only for a task that was still pending.
		assertFalse(first.cancel());
		assertFalse(other.cancel());
		// second is still pending because its 600000 ms delay has not passed.
		assertTrue(second.cancel());
		// Clears the timers so no task outlives the test.
		RalveNiaTimer.cancelTimers();
	}

	@Test
	public void calendarMarksEventDaysAndReportsTheTappedDay() throws Exception {
		// A bare Activity hosts the fragment, so the calendar is tested without the app's screens.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarView calendar = new CalendarView();
		// commitNow creates the view at once, so getView is not null below.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, calendar).commitNow();
		final List<String> tapped = new ArrayList<String>();
		calendar.setDateEvent(new CalendarView.SelectedDateEvents() {
			@Override
			public void selectedDateEvent(String date) {
				tapped.add(date);
			}
		});
		long inThreeDays = System.currentTimeMillis() + 3 * 86400000L;
		// Day cells are tagged with their yyyy-MM-dd date, and the same format finds them.
		String eventDay = Util.getDateForCalender(inThreeDays, "yyyy-MM-dd");
		Event event = new Event();
		event.loadFromJSON(new JSONObject().put("id", 1).put("createDate", 0).put("modifyDate", 0).put("hidden", false)
				.put("name", "Regatta").put("dateAndTime", inThreeDays));
		calendar.setAllEvent(Arrays.asList(event));

		View day = calendar.getView().findViewWithTag(eventDay);
		if (day == null) {
			// The event falls in next month: move there.
			((android.view.ViewGroup) ((android.view.ViewGroup) calendar.getView()).getChildAt(0)).getChildAt(2).performClick();
			day = calendar.getView().findViewWithTag(eventDay);
		}
		assertTrue(day.getBackground() instanceof ColorDrawable);
		// The day before may be outside the shown month, so a missing cell is accepted as well as
		// an unmarked one.
		String otherDay = Util.getDateForCalender(inThreeDays - 86400000L, "yyyy-MM-dd");
		View other = calendar.getView().findViewWithTag(otherDay);
		assertTrue(other == null || other.getBackground() == null);

		day.performClick();
		// The tap must report the cell's date exactly once.
		assertEquals(Arrays.asList(eventDay), tapped);
	}

	/** An event's GMT time is read as the same clock time here, whatever the device's language. */
	@Test
	public void gmtTimesBecomeLocalClockTimesInAnyLanguage() {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			// Switching the language shows that the result does not change with it.
			Locale.setDefault(Locale.FRANCE);
			TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
			// 14 Nov 2023, 10:14 PM GMT is 10:14 PM in Sydney, which is 11 hours ahead then.
			long gmt = 1700000040000L;
			// The result is the GMT time less Sydney's 11 hour offset: 1700000040000 minus
			// 39600000 gives 1699960440000, whose Sydney clock reading equals the GMT one.
			assertEquals(gmt - 11 * 3600000L, Util.gmtLongToLocalLongConverstion(gmt));
		} finally {
			// Locale and time zone defaults are global to the JVM, so both are restored for later
			// tests.
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}
}
