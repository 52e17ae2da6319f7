/*
 * Shows one event, held in the static `event` field, as a sectioned table of share, description,
 * contact and address rows, with an optional image slider on top. `onCreateView` finds the slider
 * fragment, builds the section lists with `getEventDetail` and then registers this fragment as the
 * table's data source and click listener. `onResume` and `reloadEventDetail` take over the action
 * bar that `DetailsFragment` shares, and route its clicks here. Row taps are sent on by the string
 * tag that `getEventDetail` gave each row. `removeFragments` drops the slider before the fragment
 * navigates away or destroys its view.
 */
package au.net.ralvenia.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customcontrols.ClubsTableView;
import au.net.ralvenia.customcontrols.SlidingImageFragment;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.datasource.DetailListItem;
import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.db.table.Location;
import au.net.ralvenia.fragments.util.TwitterUtil;
import au.net.ralvenia.util.Util;

import com.j256.ormlite.dao.ForeignCollection;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class EventDetailFragment extends Fragment implements ClubsTableView.ClubsTableViewDataSource, ClubsTableView.ClubsTableViewListener,ActionBar.ActionBarListener {
	ClubsTableView mEventTableview;
	/**
	 * Static, so all instances share it; `setEvent` must run before `onCreateView`, because
	 * `getEventDetail` reads it straight away.
	 */
	public static Event event;
	/**
	 * One `DetailListItem` per section, with that section's rows in its `sublist`; `eventRowData`
	 * is a scratch list that is set to a new list for each section.
	 */
	ArrayList<DetailListItem> eventSectionData;
	ArrayList<DetailListItem> eventRowData;
	ActionBar mActionbar, mNewActionBar;
	LinearLayout imageSliderParrentView;
	View scrollViewSeparator;
	SlidingImageFragment mSlidingImageFragment;
	/**
	 * Becomes true only when the slider was found through the child manager; it then picks the
	 * manager for `getEventDetail`, `removeFragments` and two row actions.
	 */
	Boolean useChildManager = false;

	public static void setEvent(Event event) {
		EventDetailFragment.event = event;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_detail_screen, null, false);
		// The parent manager is searched first; the child manager is the fallback when the slider
		// is nested in this fragment's own layout.
		mSlidingImageFragment = (SlidingImageFragment) getFragmentManager().findFragmentById(R.id.fragmentEventDetailSliderImage);
		if(mSlidingImageFragment == null) {
			mSlidingImageFragment = (SlidingImageFragment) getChildFragmentManager().findFragmentById(R.id.fragmentEventDetailSliderImage);
			useChildManager = true;
		}
		imageSliderParrentView = (LinearLayout)view.findViewById(R.id.eventDetailFragmentImageSliderParentLayout);
		scrollViewSeparator = view.findViewById(R.id.eventDetailFragmentScrollViewSeparator);
		// Builds the section data before the table is given this fragment as its data source, so
		// the counts and views it asks for refer to filled lists.
		getEventDetail();
		mEventTableview = (ClubsTableView) view.findViewById(R.id.genericTableView);
		mEventTableview.setTableDataSource(this);
		mEventTableview.setClubsTableViewClickListener(this);

		return view;
	}

	@Override
	public void onResume() {		
		super.onResume();
		// `getInstance` returns the `DetailsFragment` whose `onCreateView` ran last; setting the
		// listener below sends its bar clicks to this fragment.
		mActionbar = DetailsFragment.getInstance().getActionBar();
		long currentTime = new Date(System.currentTimeMillis()).getTime();
		// Example: an event 90 minutes ahead gives a difference of 5400000, which is over 3600000
		// (one hour in milliseconds), so the reminder text is set; at 30 minutes ahead the second
		// flag goes false and the third text is null.
		long eventTime=Util.gmtLongToLocalLongConverstion(event.getDateAndTime().getTime());
		// Reminder button only when the event is more than an hour away
		if(eventTime-currentTime>3600000L){
			mActionbar.setItemsVisibility(true, true, true);
			mActionbar.setItemsText("Back", event.getName(),getResources().getString(R.string.event_reminder_button_name));
		}
		else{
			mActionbar.setItemsVisibility(true, false, true);
			mActionbar.setItemsText("Back", event.getName(), null);
		}
		mActionbar.setActionBarListener(this);
	}

	@Override
	public void onDestroyView() {
		// The key is the class's simple name, the same key that `getEventDetail` passes to the
		// slider.
		Util.clearBitmapCache(getClass().getSimpleName());
		// The slider is removed before `super.onDestroyView`, while this fragment's managers can
		// still commit.
		removeFragments();
		super.onDestroyView();
	}

	@Override
	public void didSelectRowAtSection(int section, int row, View view) {

		// Rows without a tag, such as the description row, are not clickable and return here.
		ArrayList<DetailListItem> currentSectionItems = eventSectionData.get(section).sublist;
		if(currentSectionItems.get(row).tag == null)
			return;

		String selectedRowTag = currentSectionItems.get(row).tag;

		if (selectedRowTag.equals("ADDRESS_ROW"))
		{			
			// The address shown: the offsite location first, as getEventDetail lists it.
			Util.loadDirection(getActivity(), event.getOffsiteLocation() != null ? event.getOffsiteLocation() : event.getClubLocation().getLocation());
		}else if(selectedRowTag.equals("POST_TO_WALL_ROW"))
		{
			// launch facebook post fragment
			try {
				FacebookPostFragment frag = new FacebookPostFragment();
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("message", "I will be attending "+event.getName() +" on "+Util.getDateForCalender(event.getDateAndTime().getTime(),"dd/MM/yyyy hh:mm a"));
				ForeignCollection<AccountItemImage> images = event.getImages();
				// Each image with a local path overwrites "image" and "url", so the last such
				// image in iteration order is the one posted; with none, the JSON holds only the
				// message.
				if(images.size()>0) {
					for(AccountItemImage image:images) {
						if(image.getLocalPath() != null) {
							jsonObj.put("image", Drawable.createFromPath(Util.clubImagesPath +"/"+image.getLocalPath()));
							jsonObj.put("url", image.getUrl());
						}
					}
				}
				frag.init(jsonObj,this.getClass().getSimpleName());
				// Any exception while building the JSON or launching is logged and swallowed, so
				// the tap just does nothing visible.
				RalveNiaActivity.addFragment(useChildManager ? getChildFragmentManager() : getFragmentManager(), frag, "FacebookPostFragment");
			} catch (Exception e) {
				Log.e(getClass().getName(), "Unable to launch facebook fragment");
				e.printStackTrace();
			}
		}else if(selectedRowTag.equals("TWEET_ROW"))
		{
			TwitterUtil.tweet(getActivity(), null,event.getImages(),event); 
		}else if(selectedRowTag.equals("CLUB_LOCATION_ROW"))
		{
			// The slider is removed first, because `replaceFragment` swaps this fragment out of
			// the details container.
			removeFragments();
			ClubLocationFragment clubLocationFragment = new ClubLocationFragment();
			clubLocationFragment.setClubLocation(event.getClubLocation());
			// Goes through `DetailsFragment`, so the swap is put on the back stack under
			// "eventDetail" and recorded in `RalveNiaActivity.fragments`.
			DetailsFragment.getInstance().replaceFragment(clubLocationFragment, "eventDetail");	
		}
		else if (selectedRowTag.equals("PHONE_NO_ROW"))
		{
			dialNumber(event.getPhone());
		}else if (selectedRowTag.equals("EMAIL_ROW"))
		{
			openComposeMail(event.getEmail());
		}else if (selectedRowTag.equals("WEBSITE_ROW"))
		{
			removeFragments();
			WebViewDetailFragment webViewDetailFragment=new WebViewDetailFragment();
			webViewDetailFragment.setClubUrl(event.getWebsite());
			// Unlike the club-location row, this goes through `RalveNiaActivity.addFragment` with
			// this fragment's own manager, not through `DetailsFragment`.
			RalveNiaActivity.addFragment(useChildManager ? getChildFragmentManager() : getFragmentManager(), webViewDetailFragment,"EventDetailFragment");
		}
	}

	@Override
	public int getNumberOfSections() {
		return eventSectionData.size();
	}

	@Override
	public int RowsForSection(int sectionNumber) {
		return eventSectionData.get(sectionNumber).sublist.size();
	}

	@Override
	public boolean isSectionHavingHeaderView(int section) {
		return true;
	}

	@Override
	public View viewForSectionHeader(int section, View convertView) {
		// A new header view is built on every call and `convertView` is ignored; the header text
		// is the section item's title.
		TextView textView = new TextView(getActivity().getApplicationContext());
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		textView.setBackgroundColor(getResources().getColor(R.color.restaurant_detail_section_header_background_color));
		DetailListItem currentSectionItem = eventSectionData.get(section);
		textView.setText(currentSectionItem.title);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.clubs_table_view_section_header_font_size));
		textView.setTypeface(null, Typeface.BOLD);
		Util.setHeaderColor(textView);

		return textView;
	}

	@Override
	public View viewAtSectionRow(int section, int row, View convertView) {
		DetailListItem currentSectionItem = eventSectionData.get(section);
		DetailListItem subArray = currentSectionItem.sublist.get(row);

		// Inflated fresh for each row; the title is parsed as HTML, so markup in descriptions or
		// addresses is rendered.
		View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.restaurant_tablerow, null);

		((TextView) view.findViewById(R.id.detailViewcellTextView)).setText(Html.fromHtml(subArray.title));
		Util.setPrimaryTextColorToTextView((TextView)view.findViewById(R.id.detailViewcellTextView));		
		ImageView cellImage = (ImageView) view.findViewById(R.id.detailViewCellImage);

		if (null != subArray.imageUrl) {
			// `imageUrl` holds a drawable resource name such as "phoneicon", resolved by name in
			// the app's own package.
			int id = getResources().getIdentifier(subArray.imageUrl, "drawable", getActivity().getPackageName());
			Drawable drawable = getResources().getDrawable(id);
			cellImage.setImageDrawable(drawable);
		}

		return view;
	}

	/**
	 * Rebuilds every section from scratch on each call, in a fixed order: share (always),
	 * description, contact, then address. A section is added only when it has at least one row.
	 */
	public void getEventDetail() {

		eventSectionData = new ArrayList<>();
		eventRowData = new ArrayList<DetailListItem>();
		FragmentManager manager = null;
		if(useChildManager) {
			manager = getChildFragmentManager();
		} else {
			manager = getFragmentManager();
		}

		// The slider is shown only when the event has images; otherwise it is hidden.
		if (event.getImages().size() > 0) {
			manager.beginTransaction().show(mSlidingImageFragment).commit();
			mSlidingImageFragment.setAttributeImages(40,event.getImages(),this.getClass().getSimpleName());
			imageSliderParrentView.setLayoutParams(Util.imageSliderParams());
			scrollViewSeparator.setVisibility(View.VISIBLE);
		} else
			manager.beginTransaction().hide(mSlidingImageFragment).commit();

		// These two rows are added for every event, so the share section is always present.
		eventRowData.add(new DetailListItem(getResources().getString(R.string.event_detail_fragment_post_to_wall_title), "facebookicon", null, "POST_TO_WALL_ROW"));
		eventRowData.add(new DetailListItem(getResources().getString(R.string.event_detail_fragment_tweet_row_title), "twittericon", null, "TWEET_ROW"));
		eventSectionData.add(new DetailListItem(getResources().getString(R.string.event_detail_fragment_share_section_header), null, eventRowData, null));

		eventRowData = new ArrayList<DetailListItem>();
		if(Util.isValidString(event.getDescription())) {
			// The description row has no tag, so `didSelectRowAtSection` ignores taps on it; its
			// section header is the event name.
			eventRowData.add(new DetailListItem(event.getDescription(), null, null, null));
		}
		if (eventRowData.size() > 0) {
			eventSectionData.add(new DetailListItem(event.getName(), null, eventRowData, null));
		}

		eventRowData= new ArrayList<DetailListItem>();
		if(event.getClubLocation()!=null){
			eventRowData.add(new DetailListItem(event.getClubLocation().getTitle(), "arrowwhite", null, "CLUB_LOCATION_ROW"));
		}
		if(Util.isValidString(event.getPhone())){
			eventRowData.add(new DetailListItem(event.getPhone(), "phoneicon", null, "PHONE_NO_ROW"));
		}
		if(Util.isValidString(event.getEmail())){
			eventRowData.add(new DetailListItem(event.getEmail(), "mailicon", null, "EMAIL_ROW"));
		}
		if(Util.isValidString(event.getWebsite())){
			eventRowData.add(new DetailListItem(event.getWebsite(), "websiteicon", null, "WEBSITE_ROW"));
		}
		if (eventRowData.size() > 0) {
			eventSectionData.add(new DetailListItem(getResources().getString(R.string.event_detail_fragment_contact_section_header), null, eventRowData, null));
		}

		eventRowData = new ArrayList<DetailListItem>();
		String address = new String();
		// The offsite location comes before the club's own location; with neither, an empty
		// `Location` is used, and its fields decide below whether an address row appears.
		Location location  = new Location();
		if(event.getOffsiteLocation()!=null){
			location=event.getOffsiteLocation();	
		}
		else if(event.getClubLocation() != null && event.getClubLocation().getLocation() != null)
		{
			location=event.getClubLocation().getLocation();
		}
		// Each non-null part is appended with a comma after it; for example, address "1 Main St"
		// and city "Perth", with the rest null, give "1 Main St,Perth,".
		if(location.getAddress() != null) {
			address += location.getAddress()+",";
		}
		if(location.getCity() != null) {
			address += location.getCity()+",";
		}
		if(location.getState() != null) {
			address += location.getState()+",";
		}
		if(location.getPostcode() != null) {
			address += location.getPostcode()+",";
		}
		if(location.getCountry() != null) {
			address += location.getCountry()+",";
		}
		// An empty string means no address row, and so no address section.
		if (address.length() > 0) {
			eventRowData.add(new DetailListItem(address, "directionsicon", null, "ADDRESS_ROW"));
		}

		if (eventRowData.size() > 0) {
			eventSectionData.add(new DetailListItem(  getResources().getString(R.string.event_detail_fragment_address_section_header), null, eventRowData, null));
		}
	}

	@Override
	public void onLeftNavigationItemClicked() {
		// Back pops the top entry of `DetailsFragment`'s back stack and its fragment list.
		DetailsFragment.getInstance().popCurrentFragment();
	}

	@Override
	public void onRightNavigationItemClicked() {
		// Drops the slider, then swaps in the reminder screen keyed by the event's server id, on
		// the back stack under "EventReminderFragment".
		removeFragments();
		EventReminderFragment eventReminderFragment = new EventReminderFragment();
		eventReminderFragment.setEventToRemind(event.getServerId());
		DetailsFragment.getInstance().replaceFragment(eventReminderFragment, "EventReminderFragment");
	}

	public void dialNumber(String phoneNo) {
		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(getActivity().TELEPHONY_SERVICE);
		// `PHONE_TYPE_NONE` means the device has no telephony radio; then an alert shows the
		// number instead of calling it.
		if(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			String phoneCallUri = "tel:" + phoneNo;
			// `ACTION_CALL` places the call directly rather than only opening the dialer.
			Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
			phoneCallIntent.setData(Uri.parse(phoneCallUri));
			startActivity(phoneCallIntent);
		}else{		
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.phone_error_msg_name)+" "+phoneNo+" instead")
			.setTitle(R.string.phone_error_title_name)
			.setCancelable(false)
			.setPositiveButton(R.string.ok_action_name, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}



	}

	public void openComposeMail(String emailId){		
			// Opens a chooser of apps for a `text/html` send, with the recipient and subject
			// filled in and an empty body.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			String[] recipients = {emailId};
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_name));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(""));
emailIntent.setType("text/html");
startActivity(Intent.createChooser(emailIntent, "Send mail client :"));
}

/**
 * Uses the same manager choice as `getEventDetail`.
 */
public void removeFragments(){
	FragmentManager childFragmentManager=null;
	if(useChildManager) {
		childFragmentManager = getChildFragmentManager();
	} else {
		childFragmentManager = getFragmentManager();
	}	
	Fragment fragment = childFragmentManager.findFragmentById (R.id.fragmentEventDetailSliderImage);
	// Skipped when the slider is already gone or the manager is destroyed, since committing a
	// transaction on a destroyed manager throws.
	if (fragment != null && !childFragmentManager.isDestroyed()) {
		childFragmentManager.beginTransaction().remove(fragment).commit();
	}
}

/**
 * Uses `mActionbar` as set in `onResume`, so `onResume` must run first; setting the data source
 * again makes the table read the rebuilt sections.
 */
public void reloadEventDetail(Event event){
	EventDetailFragment.event=event;
	getEventDetail();
	mEventTableview.setTableDataSource(this);
	long currentTime = new Date(System.currentTimeMillis()).getTime();
	long eventTime=Util.gmtLongToLocalLongConverstion(event.getDateAndTime().getTime());
	// Same one-hour rule as onResume.
	if(eventTime-currentTime>3600000L){
		mActionbar.setItemsVisibility(true, true, true);
		mActionbar.setItemsText("Back", event.getName(),getResources().getString(R.string.event_reminder_button_name));
	}
	else{
		mActionbar.setItemsVisibility(true, false, true);
		mActionbar.setItemsText("Back", event.getName(), null);
	}
}

}
