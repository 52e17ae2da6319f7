/*
 * Lists the events of the day picked on an embedded calendar fragment. Each start runs
 * CalenderEventDownloader, which fills the static unexpiredEvents cache from the database once. On
 * the UI thread it then gives the cache to the calendar and picks the stored or current date.
 * selectedDateEvent filters the cache into currentDateEvents and sets this fragment as the table's
 * data source, and the table then calls the row methods. Rows whose first image has no local file
 * are queued, and after the last row is built a ListItemIconDownloader fetches them and reports
 * back through onIconDownloaded. The static currentlySelectedDate keeps the chosen day across
 * instances until Back clears it.
 */
package au.net.ralvenia.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customcontrols.ClubsTableView;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.customviews.CalendarView;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.fragments.util.ListItemIconDownloader;
import au.net.ralvenia.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsFragment extends Fragment implements ActionBar.ActionBarListener,ClubsTableView.ClubsTableViewDataSource, ClubsTableView.ClubsTableViewListener, CalendarView.SelectedDateEvents, ListItemIconDownloader.onIconDownloadedCallback {

	ActionBar mActionbar;
	CalendarView calenderView;
	ClubsTableView eventsTableView;

	/**
	 * Rows shown in the table, by index: row n of the single section is element n.
	 */
	ArrayList<Event> currentDateEvents = new ArrayList<Event>();
	/**
	 * JSON entries for images still to download, each carrying the row and section that
	 * onIconDownloaded uses to find its view.
	 */
	ArrayList<JSONObject> downloadableImages = new ArrayList<JSONObject>();

	DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	CalenderEventDownloader mEventLoader = null;

	ListItemIconDownloader listIconDownloader;
	/**
	 * Static cache loaded at most once while it stays non-null, so later starts reuse it without a
	 * database read.
	 */
	static List<Event> unexpiredEvents;
	public static String currentlySelectedDate;
	Boolean useChildManager = false;

	public EventsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_events, container, false);
		// The calendar is looked up in the parent manager first, then in the child manager.
		// useChildManager records which one held it so removeFragments removes it from the same
		// manager.
		calenderView = (CalendarView) getFragmentManager().findFragmentById(R.id.eventCalenderView);
		if (calenderView == null) {
			calenderView = (CalendarView) getChildFragmentManager().findFragmentById(R.id.eventCalenderView);
			useChildManager = true;
		}

		calenderView.setDateEvent(this);
		eventsTableView = (ClubsTableView) view.findViewById(R.id.eventTableView);
		eventsTableView.setClubsTableViewClickListener(this);

		return view;
	}

	@Override
	public void onStart() {
		mEventLoader = new CalenderEventDownloader();
		mEventLoader.execute();
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mActionbar = DetailsFragment.getInstance().getActionBar();
		mActionbar.setItemsVisibility(true, false, false);
		mActionbar.setItemsText(null, "Events", null);
		mActionbar.setActionBarListener(this);
	}

	@Override
	public void onDestroyView() {
		// Frees the bitmaps cached under this class's simple name, the key viewAtSectionRow passes
		// to loadBitmapFromFile.
		Util.clearBitmapCache(getClass().getSimpleName());
		if (mEventLoader != null) {
			mEventLoader.cancel(true);
		}
		removeFragments();
		if (listIconDownloader != null && listIconDownloader.isAlive()) {
			listIconDownloader.cancel(true);
			listIconDownloader = null;
		}
		super.onDestroyView();
	}

	@Override
	public void didSelectRowAtSection(int section, int row, View view) {

		// The row index maps straight into currentDateEvents because there is one section.
		Event currentlySelectedEvent = currentDateEvents.get(row);
		EventDetailFragment eventDetailFragment = new EventDetailFragment();
		EventDetailFragment.setEvent(currentlySelectedEvent);
		// The calendar fragment is removed before the detail fragment takes this one's place.
		removeFragments();
		DetailsFragment.getInstance().replaceFragment(eventDetailFragment, "EventFragment");

	}

	@Override
	public int getNumberOfSections() {
		// for single section.
		return 1;
	}

	@Override
	public int RowsForSection(int sectionNumber) {
		return currentDateEvents.size();
	}

	@Override
	public boolean isSectionHavingHeaderView(int section) {
		return false; // for no section header
	}

	@Override
	public View viewForSectionHeader(int section, View convertView) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View viewAtSectionRow(int section, int row, View convertView) {
		// A fresh row view is inflated on every call; convertView is not reused.
		View eventView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.event_row, null);
		((TextView) eventView.findViewById(R.id.eventTitleText)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
		((TextView) eventView.findViewById(R.id.eventDateTimeText)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);

		if (currentDateEvents.size() > 0) {
			Event event = currentDateEvents.get(row);

			if (event.getImages() != null && event.getImages().size() > 0) {
				// Only the first element of the event's image collection is shown.
				AccountItemImage image = new ArrayList<AccountItemImage>(event.getImages()).get(0);
				if (image.getLocalPath() != null) {

					eventView.findViewById(R.id.eventFragmentImageProgressBar).setVisibility(View.GONE);
					eventView.findViewById(R.id.eventFragmentImageView).setVisibility(View.VISIBLE);
					eventView.findViewById(R.id.eventFragmentImageViewLayout).setBackgroundColor(Color.TRANSPARENT);

					ImageView imgView = (ImageView) eventView.findViewById(R.id.eventFragmentImageView);

					imgView.setImageBitmap(Util.loadBitmapFromFile(getClass().getSimpleName(), Util.clubImagesPath, image.getLocalPath(), imgView));
				} else {
					// An image without a local path is queued for download and the row shows a
					// progress bar until onIconDownloaded swaps it out.
					try {
						JSONObject downlodableImageDetails = new JSONObject();
						downlodableImageDetails.put("row", row);
						downlodableImageDetails.put("section", section);
						downlodableImageDetails.put("entity", AccountItemImage.class.getSimpleName());
						downlodableImageDetails.put("serverId", image.getServerId());
						downlodableImageDetails.put("url", image.getUrl());
						downloadableImages.add(downlodableImageDetails);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					eventView.findViewById(R.id.eventFragmentImageView).setVisibility(View.GONE);

					eventView.findViewById(R.id.eventFragmentImageProgressBar).setVisibility(View.VISIBLE);
				}
			}

			((TextView) eventView.findViewById(R.id.eventTitleText)).setText(event.getName());
			Util.setPrimaryTextColorToTextView((TextView) eventView.findViewById(R.id.eventTitleText));
			((TextView) eventView.findViewById(R.id.eventDateTimeText)).setText(Util.getDateForCalender(event.getDateAndTime().getTime(), "MMM dd, yyyy, hh:mm aa"));
			((ImageView) eventView.findViewById(R.id.selctorEventImage)).setImageResource(R.drawable.arrowwhite);
			eventView.findViewById(R.id.detailViewCellSeparator).setVisibility(View.VISIBLE);
		}

		// The download starts once the last row of the section is built, when row + 1 equals the
		// row count. For 3 rows that is row 2. Any earlier downloader is cancelled, so only the
		// latest queue is fetched.
		if (downloadableImages.size() > 0 && (eventsTableView.getRowCountForSection(section) == row + 1)) {
			System.out.println("Downloading images");
			if (listIconDownloader != null) {
				listIconDownloader.cancel(true);
				listIconDownloader = null;
			}
			listIconDownloader = new ListItemIconDownloader(getActivity(), downloadableImages, this);
			listIconDownloader.execute();
		}

		return eventView;
	}

	@Override
	public void onLeftNavigationItemClicked() {
		// Clearing the static date makes the next opening start at today.
		currentlySelectedDate = null;
		MainScreenFragment.getInstance().showMenuAnimation();
	}

	@Override
	public void onRightNavigationItemClicked() {
		// No right navigation button for this class.

	}

	private class CalenderEventDownloader extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (unexpiredEvents == null) {
					// A failed load leaves unexpiredEvents null. Then selectedDateEvent keeps the
					// list empty and leaves the table untouched.
					unexpiredEvents = DatabaseHelper.getInstance(getActivity()).getEventDAO().getUnExpiredEvents();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared here, on the thread that draws the table from it.
			currentDateEvents.clear();
			calenderView.setAllEvent(unexpiredEvents);

			String dateToFetch;
			if (currentlySelectedDate != null) {
				dateToFetch = currentlySelectedDate;
			} else {
				// With no stored date, today's date in the calendar's yyyy-MM-dd format is used.
				dateToFetch = Util.getDateForCalender(System.currentTimeMillis(), "yyyy-MM-dd");
			}
			selectedDateEvent(dateToFetch);
		}
	}

	@Override
	public void selectedDateEvent(String selectedDateEvent) {
		currentlySelectedDate = selectedDateEvent;
		currentDateEvents.clear();
		// The rows are built anew, so the images queued for the old ones are dropped.
		if (listIconDownloader != null) {
			listIconDownloader.cancel(true);
		}
		downloadableImages = new ArrayList<JSONObject>();
		if (unexpiredEvents != null) {
			for (int i = 0; i < unexpiredEvents.size(); i++) {
				Event event = unexpiredEvents.get(i);
				// Events match by comparing formatted yyyy-MM-dd strings, so any time on the
				// chosen day counts.
				if (Util.getDateForCalender(event.getDateAndTime().getTime(), "yyyy-MM-dd").equals(selectedDateEvent)) {
					currentDateEvents.add(event);
				}
			}
			RalveNiaActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
			// Setting the data source makes the table ask again for its row count and row views,
			// built from the just-filtered list.
			eventsTableView.setTableDataSource(this);
		}
	}

	@Override
	public void onIconDownloaded(JSONObject jsonResponse) {
		try {
			// Only responses with status "success" update a row. Other statuses are ignored, and a
			// missing key or row view is caught and logged.
			if (jsonResponse.getString("status").equalsIgnoreCase("success")) {
				ViewGroup viewGroup = (ViewGroup) eventsTableView.getListItemBySectionAndRow(jsonResponse.getInt("section"), jsonResponse.getInt("row"));
				viewGroup.findViewById(R.id.eventFragmentImageProgressBar).setVisibility(View.GONE);
				viewGroup.findViewById(R.id.eventFragmentImageView).setVisibility(View.VISIBLE);
				viewGroup.findViewById(R.id.eventFragmentImageViewLayout).setBackgroundColor(Color.TRANSPARENT);
				Util.loadImageFromFile(new String[] { jsonResponse.getString("imageName") }, new View[] { viewGroup.findViewById(R.id.eventFragmentImageView) });
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Unable to set downloaded image");
			e.printStackTrace();
		}
	}

	public void removeFragments() {
		FragmentManager manager;
		// Uses the manager that onCreateView found the calendar in.
		if (useChildManager) {
			manager = getChildFragmentManager();
		} else {
			manager = getFragmentManager();
		}
		Fragment calendarFragment = manager.findFragmentById(R.id.eventCalenderView);
		// Nothing is committed when the calendar is already gone or the manager has been
		// destroyed.
		if (calendarFragment != null && !manager.isDestroyed()) {
			manager.beginTransaction().remove(calendarFragment).commit();
		}
	}
}
