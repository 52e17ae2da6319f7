/*
 * Draws a month grid that is built entirely in code: a header with two arrow buttons around the
 * title, then a column of week rows. month holds the first day of the shown month. The arrows
 * shift month, and showMonth rebuilds every row from month, eventDays and selectedDay. setAllEvent
 * refills eventDays and redraws. A tap stores the cell's key in selectedDay, redraws so the
 * highlight moves, and only then tells the listener. setAllEvent may run before the view exists;
 * the marks then appear when onCreateView first draws.
 */
package au.net.ralvenia.customviews;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.util.Util;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Month calendar shown above the events list. Days that have events are marked, the arrows move
 * between months, and a tapped day is reported as "yyyy-MM-dd" in UTC, the key that
 * Util.getDateForCalender gives an event's date. Each day cell carries that key as its tag.
 */
public class CalendarView extends Fragment implements View.OnClickListener {

    /**
     * Told the day the user tapped.
     */
    public interface SelectedDateEvents {
        void selectedDateEvent(String date);
    }

    static final int EVENT_DAY_COLOR = Color.rgb(255, 193, 7);
    static final int SELECTED_DAY_COLOR = Color.rgb(33, 150, 243);

    private SelectedDateEvents listener;
    /**
     * Holds keys in the same "yyyy-MM-dd" form as the cell tags, so the contains test in showMonth
     * matches a day by plain string equality.
     */
    private final Set<String> eventDays = new HashSet<String>();
    /**
     * Kept at day 1 of the shown month. Adding whole months to day 1 never clamps the day, and
     * showMonth counts back to Sunday from this date.
     */
    private final Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    private String selectedDay;
    private TextView monthTitle;
    private LinearLayout weeks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(getActivity());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(newArrow("<", -1));
        monthTitle = new TextView(getActivity());
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTextColor(Color.BLACK);
        header.addView(monthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(newArrow(">", 1));
        view.addView(header);

        weeks = new LinearLayout(getActivity());
        weeks.setOrientation(LinearLayout.VERTICAL);
        view.addView(weeks);

        // Every new view starts at the current month and keeps selectedDay and eventDays as they
        // were.
        month.setTimeInMillis(System.currentTimeMillis());
        month.set(Calendar.DAY_OF_MONTH, 1);
        showMonth();
        return view;
    }

    public void setDateEvent(SelectedDateEvents listener) {
        this.listener = listener;
    }

    /**
     * Marks the days of events; null clears the marks.
     */
    public void setAllEvent(List<Event> events) {
        eventDays.clear();
        if (events != null) {
            for (Event event : events) {
                // Uses the same formatter and pattern as the cell keys in showMonth, so an event
                // lands on the cell that shows its date.
                eventDays.add(Util.getDateForCalender(event.getDateAndTime().getTime(), "yyyy-MM-dd"));
            }
        }
        showMonth();
    }

    private Button newArrow(String text, final int months) {
        Button arrow = new Button(getActivity());
        arrow.setText(text);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, months);
                showMonth();
            }
        });
        return arrow;
    }

    /**
     * Rebuilds the grid of the shown month, weeks starting on Sunday.
     */
    private void showMonth() {
        // weeks is null until onCreateView has run, for example when setAllEvent is called first.
        if (weeks == null) {
            return;
        }
        monthTitle.setText(Util.getDateForCalender(month.getTimeInMillis(), "MMMM yyyy"));
        weeks.removeAllViews();
        // Clones month so that walking day forward leaves the shown month untouched.
        Calendar day = (Calendar) month.clone();
        // Calendar.SUNDAY is 1. If the 1st is a Wednesday (DAY_OF_WEEK 4), this adds 1 - 4 = -3
        // days and lands on the Sunday before, which is in the previous month.
        day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
        // Emits whole weeks until the day after a week falls outside the month. A month whose last
        // day is a Saturday stops right there, with no empty row. This gives four to six rows.
        do {
            LinearLayout week = new LinearLayout(getActivity());
            for (int i = 0; i < 7; i++) {
                TextView cell = new TextView(getActivity());
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, 12, 0, 12);
                // Days from the neighbouring months stay as blank cells with no tag and no
                // listener, so onClick only ever sees in-month cells.
                if (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                    String key = Util.getDateForCalender(day.getTimeInMillis(), "yyyy-MM-dd");
                    cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                    cell.setTextColor(Color.BLACK);
                    cell.setTag(key);
                    cell.setOnClickListener(this);
                    // The selected highlight wins over the event mark on the same day.
                    if (key.equals(selectedDay)) {
                        cell.setBackgroundColor(SELECTED_DAY_COLOR);
                        cell.setTextColor(Color.WHITE);
                    } else if (eventDays.contains(key)) {
                        cell.setBackgroundColor(EVENT_DAY_COLOR);
                    }
                }
                // Zero width with weight 1 splits the row into seven equal columns.
                week.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            weeks.addView(week);
        } while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH));
    }

    @Override
    public void onClick(View v) {
        // The tag is never null here, because only cells given a key get this listener.
        selectedDay = (String) v.getTag();
        showMonth();
        if (listener != null) {
            listener.selectedDateEvent(selectedDay);
        }
    }
}
