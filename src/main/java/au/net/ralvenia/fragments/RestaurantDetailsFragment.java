/*
 * Shows one restaurant's details as a sectioned table inside the details screen, with an optional
 * image slider above it. The restaurant must be set before the view is created, because
 * onCreateView calls getRestaruntDetails, which turns it into a list of DetailListItem sections
 * (menus, description, contact, opening hours, address). ClubsTableView then reads that list back
 * through the data source methods here, and taps arrive in didSelectRowAtSection. The
 * useChildManager flag records which fragment manager holds the slider, and the same manager is
 * used for teardown and for the web views opened from links.
 */
package au.net.ralvenia.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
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
import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.db.table.Location;
import au.net.ralvenia.db.table.OperatingHours;
import au.net.ralvenia.db.table.Restaurant;
import au.net.ralvenia.db.table.RestaurantHours;
import au.net.ralvenia.db.table.RestaurantMenu;
import au.net.ralvenia.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class RestaurantDetailsFragment extends Fragment implements ClubsTableView.ClubsTableViewDataSource, ActionBar.ActionBarListener, ClubsTableView.ClubsTableViewListener {

	/**
	 * Wraps the image slider; hidden together with scrollViewSeparator when the restaurant has no
	 * images.
	 */
	LinearLayout imageSliderParentLayout;
	/**
	 * Scratch list reused while building each section in getRestaruntDetails; it is replaced by a
	 * new list before each section is filled.
	 */
	ArrayList<DetailListItem> restaurantItem;
	View scrollViewSeparator;
	Restaurant restaurant;
	/**
	 * One entry per section, and each entry's sublist holds that section's rows; it is the only
	 * state the table data source methods read.
	 */
	ArrayList<DetailListItem> restaurantDetails;
	ClubsTableView mRestaurantTableview;
	SlidingImageFragment mSlidingImageFragment;
	MainScreenFragment mMainScreenFragment;
	ActionBar mActionbar;
	/**
	 * Set to true when the slider fragment is found only in the child fragment manager; later
	 * lookups, teardown and link navigation use the same manager.
	 */
	Boolean useChildManager = false;

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInst) {

		View view = inflator.inflate(R.layout.fragment_restaurant, null, false);
		scrollViewSeparator = view
				.findViewById(R.id.restaurantFragmentScrollViewSeparator);

		imageSliderParentLayout = (LinearLayout) view
				.findViewById(R.id.restaurantFragmentImageSliderParentLayout);

		// The slider is looked up in the parent manager first and then in the child manager, so
		// this works whichever manager the layout's fragment ended up in.
		mSlidingImageFragment = (SlidingImageFragment) getFragmentManager()
				.findFragmentById(R.id.fragmentRestaurantSliderImage);

		if (mSlidingImageFragment == null) {
			mSlidingImageFragment = (SlidingImageFragment) getChildFragmentManager()
					.findFragmentById(R.id.fragmentRestaurantSliderImage);
			useChildManager = true;
		}

		// Must run after the slider and the separator views are assigned, since it shows or hides
		// them, and before the table gets its data source, so that the section list exists when
		// the table first queries it.
		getRestaruntDetails();

		mRestaurantTableview = (ClubsTableView) view
				.findViewById(R.id.genericTableView);

		mRestaurantTableview.setTableDataSource(this);
		mRestaurantTableview.setClubsTableViewClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is taken here rather than in onCreateView, so reloadRestaurant, which
		// uses mActionbar, only works once the fragment has been resumed.
		mActionbar = DetailsFragment.getInstance().getActionBar();
		mActionbar.setItemsVisibility(true, false, false);
		mActionbar.setItemsText(null, restaurant.getName(), null);
		mActionbar.setActionBarListener(this);
	}

	@Override
	public void onLeftNavigationItemClicked() {
		MainScreenFragment.getInstance().showMenuAnimation();
	}

	@Override
	public void onRightNavigationItemClicked() {
		//Nothing do
	}

	@Override
	public void onDestroyView() {
		// The cache key is the simple class name, the same key passed to the slider in
		// getRestaruntDetails.
		Util.clearBitmapCache(this.getClass().getSimpleName());
		FragmentManager fm;
		if (useChildManager) {
			fm = getChildFragmentManager();
		} else {
			fm = getFragmentManager();
		}
		Fragment sliderImageFragment = fm
				.findFragmentById(R.id.fragmentRestaurantSliderImage);
		// The slider is removed from whichever manager held it, and the commit is skipped once
		// that manager is destroyed, because a transaction cannot be committed there.
		if (sliderImageFragment != null && !fm.isDestroyed()) {
			fm.beginTransaction().remove(sliderImageFragment).commit();
		}
		super.onDestroyView();
	}

	@Override
	public int getNumberOfSections() {
		return restaurantDetails.size();
	}

	@Override
	public int RowsForSection(int sectionNumber) {
		DetailListItem subArray = restaurantDetails.get(sectionNumber);
		return subArray.sublist.size();
	}

	@Override
	public boolean isSectionHavingHeaderView(int section) {
		DetailListItem subArray = restaurantDetails.get(section);
		// The description section is built with a null title, so it is the one section drawn
		// without a header.
		return subArray.title != null;
	}

	@Override
	public View viewForSectionHeader(int section, View convertView) {
		TextView sectionHeaderview = new TextView(getActivity()
				.getApplicationContext());
		sectionHeaderview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sectionHeaderview
				.setBackgroundColor(getResources()
						.getColor(
								R.color.restaurant_detail_section_header_background_color));
		DetailListItem subArray = restaurantDetails.get(section);
		sectionHeaderview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.clubs_table_view_section_header_font_size));
		sectionHeaderview.setTypeface(null, Typeface.BOLD);
		sectionHeaderview.setText(subArray.title);
		Util.setHeaderColor(sectionHeaderview);
		return sectionHeaderview;
	}

	@Override
	public View viewAtSectionRow(int section, int row, View convertView) {

		// A new row is inflated on every call and convertView is never reused.
		View tableRowview = null;
		tableRowview = LayoutInflater.from(getActivity().getApplicationContext())
				.inflate(R.layout.restaurant_tablerow, null);
		
		Util.setPrimaryTextColorToTextView((TextView)tableRowview.findViewById(R.id.detailViewcellTextView));
		ImageView cellImage = (ImageView)tableRowview.findViewById(R.id.detailViewCellImage);
		DetailListItem sectionData = restaurantDetails.get(section);
		DetailListItem subArray = sectionData.sublist.get(row);

		// In the menus section only the last row shows its bottom separator, closing off the list.
		if(sectionData.tag!=null&&sectionData.tag.equals("MENUS")){
			if (row == sectionData.sublist.size() - 1){
				tableRowview.findViewById(R.id.detailViewCellSeparatorBottom)
				.setVisibility(View.VISIBLE);
			}
		}

		if(sectionData.tag!=null&&sectionData.tag.equals("DESCRIPTION")){
			 System.out.println("Getting into description");
			 // The description is parsed as HTML, and each URLSpan is replaced by a ClickableSpan
			 // over the same range, so a tap opens the link in an in-app WebViewDetailFragment
			 // instead of through the default link handling.
			 Spanned sp = Html.fromHtml(subArray.title);
		     SpannableStringBuilder strBuilder = new SpannableStringBuilder(sp);
		     URLSpan[] urls = strBuilder.getSpans(0, sp.length(), URLSpan.class);
		     FragmentManager fm;
		     if(useChildManager){
		    	 fm = getChildFragmentManager();
		     }else{
		    	 fm = getFragmentManager();
		     }
		     // Replace each link with a span that opens it inside the app
		     for (final URLSpan span : urls) {
		          int start = strBuilder.getSpanStart(span);
		          int end = strBuilder.getSpanEnd(span);
		          // The loop span and the chosen manager are copied into final variables and
		          // fields so that each click handler keeps its own URL.
		          final FragmentManager onClickFm = fm; 
		          ClickableSpan clickable = new ClickableSpan() {
		               private URLSpan urlSpan = span;
		               private FragmentManager fragManager = onClickFm;
		               @Override
		               public void onClick(View view) {
		            	   WebViewDetailFragment innerWebView = new WebViewDetailFragment();
		            	   innerWebView.setClubUrl(urlSpan.getURL());
		            	   RalveNiaActivity.addFragment(fragManager,innerWebView, "RestaurantDetails");
		            	   System.out.println("URL : " + urlSpan.getURL());
		               }
		          };
		          strBuilder.setSpan(clickable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		          // The original URLSpan is removed so that only the in-app handler reacts to a
		          // tap on that range.
		          strBuilder.removeSpan(span);
		     }
		     TextView tvDesc = (TextView)tableRowview.findViewById(R.id.detailViewcellTextView);
		     tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
		     tvDesc.setLinksClickable(true);
		     // Auto-linking is switched off so that setText does not add fresh link spans over the
		     // rebuilt ones.
		     tvDesc.setAutoLinkMask(0);
		     tvDesc.setText(strBuilder);
		}else{
			((TextView)tableRowview.findViewById(R.id.detailViewcellTextView)).setText(Html.fromHtml(subArray.title));
		}
		
		 // imageUrl holds a drawable resource name such as "arrowwhite" or "phoneicon", resolved
		 // by name in this app's package, so it must match an existing drawable.
		 if(subArray.imageUrl!=null){
    		int id = getResources().getIdentifier(subArray.imageUrl, "drawable", getActivity().getPackageName());
         	final Drawable image = getResources().getDrawable(id);
         	cellImage.setImageDrawable(image);
		 }
		return tableRowview;
	}

	public void setMainScreenFragment(MainScreenFragment mainScreenFragment) {
		this.mMainScreenFragment = mainScreenFragment;
	}

	public void setRestarunt(Restaurant restaurant) {
		this.restaurant = restaurant;
	}

	/**
	 * Rebuilds the sections for a new restaurant and sets the data source again so the table
	 * queries the fresh list; mActionbar must already be set by onResume.
	 */
	public void reloadRestaurant(Restaurant restaurant){
		this.restaurant = restaurant;
		getRestaruntDetails();
		mRestaurantTableview.setTableDataSource(this);
		mActionbar.setItemsText(null, restaurant.getName(), null);
	}

	public void getRestaruntDetails() {

		// An empty image list hides both the slider and its separator, and a non-empty one shows
		// them with the shared slider layout params.
		if (restaurant.getImages().size() > 0) {
			mSlidingImageFragment.setAttributeImages(30, restaurant.getImages(),this.getClass().getSimpleName());
			scrollViewSeparator.setVisibility(View.VISIBLE);
			imageSliderParentLayout.setVisibility(View.VISIBLE);
			imageSliderParentLayout.setLayoutParams(Util.imageSliderParams());

		} else {
			imageSliderParentLayout.setVisibility(View.GONE);
			scrollViewSeparator.setVisibility(View.GONE);
		}

		restaurantItem = new ArrayList<DetailListItem>();
		restaurantDetails = new ArrayList<DetailListItem>();
		
		//Inserting Menu Section
		if(restaurant.getMenus().size()>0){
			for(RestaurantMenu restaurantMenuItem:restaurant.getMenus()){
				// Hidden menus are left out; if every menu is hidden, no Menus section is added.
				if(!restaurantMenuItem.isHidden()){ //Hidden menu should not be displayed to User
					restaurantItem.add(new DetailListItem(restaurantMenuItem.getTitle(),"arrowwhite",null,null,restaurantMenuItem));
				}
			}
		}
		if(restaurantItem.size()>0){
			// The "MENUS" tag is what viewAtSectionRow and didSelectRowAtSection check to draw the
			// separator and open the menu URL.
			restaurantDetails.add(new DetailListItem("Menus", null,restaurantItem,"MENUS"));
		}

		//Inserting Description
		restaurantItem = new ArrayList<DetailListItem>();
		if(restaurant.getDescription()!=null && restaurant.getDescription().length()>0){
			restaurantItem.add(new DetailListItem(restaurant.getDescription(),null,null));
		}
		if(restaurantItem.size()>0){
			restaurantDetails.add(new DetailListItem(null, null,restaurantItem,"DESCRIPTION"));
		}


		//Inserting Contact Details Section
		restaurantItem = new ArrayList<DetailListItem>();
		
		// Contact rows carry tags (CLUB_LOCATION_ROW, PHONE_NO_ROW, EMAIL_ROW) that
		// didSelectRowAtSection uses to pick the action; the section is added only if at least one
		// row exists.
		if (restaurant.getClubLocation()!=null){
			//Inserting club location if item is available
			restaurantItem.add(new DetailListItem(restaurant.getClubLocation().getTitle(),"arrowwhite", null,"CLUB_LOCATION_ROW",restaurant.getClubLocation()));
		}
		
		if (restaurant.getPhone() != null && restaurant.getPhone().length() > 0) {
			restaurantItem.add(new DetailListItem(restaurant.getPhone(),"phoneicon",null,"PHONE_NO_ROW"));
		}
		
		if (restaurant.getEmail() != null && restaurant.getEmail().length() > 0) {
			restaurantItem.add(new DetailListItem(restaurant.getEmail(),"mailicon",null,"EMAIL_ROW"));
		}

		if (restaurantItem.size() > 0) {
			restaurantDetails.add(new DetailListItem(getResources()
					.getString(
							R.string.restaurant_detail_fragment_contact_section_header),
							null, restaurantItem));
		}

		//Inserting Opening hours section
		RestaurantHours restarantHours = restaurant.getHours();

		if (restarantHours != null) {
			try {
				// Each weekday's timing string is read by reflection, by matching the getter names
				// in dayArr against the declared methods of OperatingHours; a day whose getter is
				// not found is skipped without closing a range.
				Method[] methods = OperatingHours.class
						.getDeclaredMethods();
				String startDay = null, nextDay = null, previousDayTiming = null, previousDay = null;
				int count = 0, sameTimingDaysCount = 0;

				String[] dayArr = { "getMonday", "getTuesday", "getWednesday",
						"getThursday", "getFriday", "getSaturday", "getSunday" };
				
				restaurantItem = new ArrayList<DetailListItem>();
				
				// Group consecutive days sharing the same timings into ranges
				for (String day : dayArr) {
					count++;

					for (Method method : methods) {
						
						if (method.getName().equals(day)) {
							if (startDay == null) {
								// substring(3) strips the "get" prefix, so "getMonday" becomes
								// "Monday".
								startDay = day.substring(3);
							}
							
							nextDay = (String) method.invoke(restarantHours);

							if (previousDayTiming != null && !previousDayTiming.equals(nextDay)) {
								// The timings changed, so the range ended on the previous day. A
								// range of one day is shown without " to ".
								restaurantItem.add(new DetailListItem(startDay + (sameTimingDaysCount == 0 ? "" : " to " + previousDay.substring(3)) + " - " + previousDayTiming, null, null));
								startDay = day.substring(3);
								sameTimingDaysCount = 0;
							} else if (previousDayTiming != null) {
								sameTimingDaysCount++;
							}
							previousDayTiming = nextDay;
							// Sunday (count 7) closes the last range.
							if (count == 7) {
								// If Sunday differs from Saturday, the Saturday range is closed
								// first, then Sunday is added here on its own with no " to ".
								restaurantItem.add(new DetailListItem(startDay + (sameTimingDaysCount == 0 ? "" : " to " + day.substring(3)) + " - " + previousDayTiming, null, null));
							}

							break;
						}

					}
					previousDay = day;
				}

				if (restaurantItem.size() > 0) {
					restaurantDetails
							.add(new DetailListItem(
									getResources()
											.getString(
													R.string.restaurant_detail_fragment_openinghours_section_header),
									null, restaurantItem));
				}
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "Method Not found");
				e.printStackTrace();
			}

		}

		// Inserting Address Section

		String address = new String();

		restaurantItem = new ArrayList<DetailListItem>();
		final Location addressDetails = restaurant
				.getLocation();
		
		// Each non-empty part is added with a trailing ", " and the country is added without one,
		// so only an address that has no country ends with a separator.
		if (addressDetails.getAddress() != null
				&& addressDetails.getAddress().length() > 0) {
			address += addressDetails.getAddress() + ", ";
		}

		if (addressDetails.getCity() != null
				&& addressDetails.getCity().length() > 0) {
			address += addressDetails.getCity() + ", ";
		}

		if (addressDetails.getState() != null
				&& addressDetails.getState().length() > 0) {
			address += addressDetails.getState() + ", ";
		}

		if (addressDetails.getPostcode() != null
				&& addressDetails.getPostcode().length() > 0) {
			address += addressDetails.getPostcode() + ", ";
		}

		if (addressDetails.getCountry() != null
				&& addressDetails.getCountry().length() > 0) {
			address += addressDetails.getCountry();
		}

		if (address.endsWith(", ")) {
			// Example: "1 Main St, Sydney, NSW, 2000, " with no country becomes "1 Main St,
			// Sydney, NSW, 2000" by cutting at the last comma.
			address = address.substring(0, address.lastIndexOf(','));
		}
		
		if (address.length() > 0) {
			// The ADDRESS_ROW tag makes a tap open directions to restaurant.getLocation().
			restaurantItem.add(new DetailListItem(address,"directionsicon",null,"ADDRESS_ROW"));
		}

		if (restaurantItem.size() > 0) {
			restaurantDetails.add(new DetailListItem(getResources()
					.getString(
							R.string.restaurant_detail_fragment_Address_section_header),
							null, restaurantItem));
		}

	}

	@Override
	public void didSelectRowAtSection(int section, int index, View v) {
		
		DetailListItem sectionData = restaurantDetails.get(section);
		DetailListItem itemData = sectionData.sublist.get(index);
	
		// The section tag is checked first because menu rows are built without a row tag; the row
		// tags decide the action only in the other sections.
		if(sectionData.tag!=null&&sectionData.tag.equals("MENUS")){
			RestaurantMenu currentMenu = (RestaurantMenu)itemData.dataBaseObject;
			WebViewDetailFragment webViewDetailFragment = new WebViewDetailFragment();
			// The menu URL is passed to the Google Docs viewer, so documents such as PDFs show in
			// the web view.
			String url = "https://docs.google.com/viewer?url="+currentMenu.getUrl();
			webViewDetailFragment.setClubUrl(url);
			webViewDetailFragment.setIsMenuUrl(true);
			RalveNiaActivity.addFragment(useChildManager ? this.getChildFragmentManager() : this.getFragmentManager(), webViewDetailFragment, "ClubInfo");
		}else if (itemData.tag.equals("PHONE_NO_ROW") ) {
			dialNumber(restaurant.getPhone());
		}else if (itemData.tag.equals("EMAIL_ROW") ) {
			openComposeMail(restaurant.getEmail());
		}else if (itemData.tag.equals("CLUB_LOCATION_ROW"))  {
			ClubLocation clubLocation = (ClubLocation) itemData.dataBaseObject;
			ClubLocationFragment clubLocationFragment = new ClubLocationFragment();
			clubLocationFragment.setClubLocation(clubLocation);
			// The club location replaces this fragment inside the details screen rather than being
			// added on top of it.
			DetailsFragment.getInstance().replaceFragment(clubLocationFragment,"RestaurantDetailsFragment");
		}else if( itemData.tag.equals("ADDRESS_ROW")) {
			Util.loadDirection(getActivity(), restaurant.getLocation());			
		}

	}

	public void dialNumber(String phoneNo) {
		TelephonyManager telManager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);

		int phoneType = telManager.getPhoneType();
		// Devices with no phone radio get a dialog that shows the number instead of a call intent.
		if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			final String phoneCallUri = "tel:" + phoneNo;
			// ACTION_CALL starts the call directly, without the dialer screen in between.
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(phoneCallUri));
			startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(
					getString(R.string.phone_error_msg_name) + " "
							+ phoneNo + " instead")
					.setTitle(R.string.phone_error_title_name)
					.setCancelable(false)
					.setPositiveButton(R.string.ok_action_name,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.dismiss();
								}
							});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public void openComposeMail(String emailId) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The recipient array holds the restaurant email and an empty string.
		String[] addresses = { emailId, "" };
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.mail_subject_name));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(""));
		emailIntent.setType("text/html");
		// A chooser is shown so the user picks the mail app each time.
		startActivity(Intent.createChooser(emailIntent, "Send mail client :"));
	}
}
