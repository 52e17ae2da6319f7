/*
 * Builds a sectioned detail table for one club location and answers the ClubsTableView data-source
 * and click callbacks from it. setClubLocation must be called before the view is created, since
 * setupClubInfo and onResume read clubLocation. onCreateView finds the image slider fragment, then
 * setupClubInfo fills sectionItem with sections whose sublists hold tagged rows, and only then is
 * the fragment registered with the table. Row counts, headers and row views are read from that
 * list by index, and clicks dispatch on the row tag to toggle the favourite in the database, dial,
 * compose mail, open the website or load directions. onResume takes over the shared action bar,
 * and onDestroyView removes the slider fragment from whichever manager held it.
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
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.db.table.ClubLocationHours;
import au.net.ralvenia.db.table.Location;
import au.net.ralvenia.db.table.OperatingHours;
import au.net.ralvenia.fragments.util.FacebookBaseFragment;
import au.net.ralvenia.util.Util;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;

public class ClubLocationFragment extends FacebookBaseFragment 
								  implements ClubsTableView.ClubsTableViewDataSource, ClubsTableView.ClubsTableViewListener,
								  ActionBar.ActionBarListener{

	/**
	 * Read by every table-building, action bar and click path; setupClubInfo builds nothing while
	 * it is null.
	 */
	ClubLocation clubLocation;
	/**
	 * Counts the sections appended by setupClubInfo, so it is zero when clubLocation was null at
	 * view creation.
	 */
	@Override
	public int getNumberOfSections() {
		return sectionItem.size();
	}
	
	ActionBar mActionbar;
	
	ImageView favoriteIcon;
	/**
	 * Each element is a section: its title is the header text and its sublist holds the rows;
	 * section 0 has a null title and holds the favourite and find-us rows.
	 */
	ArrayList<DetailListItem >sectionItem;
	/**
	 * Scratch list reused while building each section; it is replaced by a new list before each
	 * section so no two sections share rows.
	 */
	ArrayList<DetailListItem >rowItem;
	ClubsTableView clubsTableView;
	View scrollViewSeparator;
	SlidingImageFragment slideImageFragment;
	LinearLayout imageSliderParrentLayout;
	
	//Set when the slider fragment is only found through the child fragment manager
	Boolean useChildManager=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Creating SectionItem
		sectionItem = new ArrayList<DetailListItem>();
		
		View view = inflater.inflate(R.layout.fragment_club_location, container,false);

		imageSliderParrentLayout = (LinearLayout) view.findViewById(R.id.clubLoactionFragmentSliderImageParentLayout);
		// The slider is looked up in the parent manager first, then in the child manager;
		// useChildManager records which one so show, hide and removal use the same manager.
		slideImageFragment=(SlidingImageFragment) getFragmentManager().findFragmentById(R.id.fragmentClubLocationSliderImage);

		if(slideImageFragment==null){
			slideImageFragment = (SlidingImageFragment) getChildFragmentManager().findFragmentById(R.id.fragmentClubLocationSliderImage);
			useChildManager=true;
		}
		
	
		scrollViewSeparator = view.findViewById(R.id.clublocationFragmentScrollViewSeparator);

		clubsTableView = (ClubsTableView)view.findViewById(R.id.genericTableView);
		
		// Runs after the slider, separator and slider parent layout are found, because
		// setupClubInfo uses them, and before the data source is set, so the table reads a filled
		// list. sectionItem is recreated just above, so a rebuilt view does not append sections
		// twice.
		setupClubInfo();
		
	    //Registering the datasource to the custom tableview		
		clubsTableView.setTableDataSource(this);	
	    //Setting the listener to the button listeners of tableview
		clubsTableView.setClubsTableViewClickListener(this);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar belongs to the DetailsFragment singleton and is shared, so each resume
		// resets its texts, visibility and listener to take it back from the previous screen.
		mActionbar = DetailsFragment.getInstance().getActionBar();
		mActionbar.setItemsText("Back", clubLocation.getTitle(), "Check In");
		// The middle flag is true only when the club has a Facebook page id.
		mActionbar.setItemsVisibility(true, clubLocation.getFacebookPageId()!=null, true);
		mActionbar.setActionBarListener(this);
	}
	
	@Override
	public void onDestroyView() {
		
		FragmentManager fragmentManager;
		if(useChildManager){
			fragmentManager=getChildFragmentManager();		
		}
		else{
			fragmentManager=getFragmentManager();			
		}
		
		// The slider fragment is removed along with the view, and no transaction is started on a
		// manager that is already destroyed.
		Fragment imageFragment = 	fragmentManager.findFragmentById(R.id.fragmentClubLocationSliderImage);
		if(imageFragment!=null && !fragmentManager.isDestroyed()){
			fragmentManager.beginTransaction().remove(imageFragment).commit();		
		}

		super.onDestroyView();
	}
	
	public void setClubLocation(ClubLocation clubLocation){
		this.clubLocation = clubLocation;
	}
	
	@Override
	public int RowsForSection(int sectionNumber) {
		 // The row count is the size of that section's sublist.
		 DetailListItem currentSectionItem = sectionItem.get(sectionNumber);
		 return currentSectionItem.sublist.size();
		 }

	@Override
	public boolean isSectionHavingHeaderView(int section) {
		// Section 0 is built with a null title, so only later sections get a header.
		if (section == 0)
			return false;
		return true;
	}

	@Override
	public  View viewForSectionHeader(int section, View convertView) {
		 LinearLayout headerLayout = null;
		if (section == 0) {
		 return headerLayout;
		}
		 else{
			 headerLayout = new LinearLayout(getActivity());
		 TextView textView = new TextView(getActivity().getApplicationContext());
		 textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		 
		 //Set the dynamic color
		 textView.setBackgroundColor(getResources().getColor(R.color.restaurant_detail_section_header_background_color));
		 
		 DetailListItem current = sectionItem.get(section);
		 textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.clubs_table_view_section_header_font_size));
		 textView.setTypeface(null, Typeface.BOLD);
	     textView.setText(current.title);
	     Util.setHeaderColor(textView);
	     headerLayout.addView(textView);
		 }
		 return headerLayout;
		 }
	
	@Override
	public View viewAtSectionRow(int section, int row, View convertView) {
		
		View view=null;
		 // A row without a tag gives a null view; every row built in setupClubInfo has a tag.
		 DetailListItem currentRowItem = sectionItem.get(section).sublist.get(row);
		if (currentRowItem.tag != null) {
		
			if(section==0){
			
			if (row == 0) {
				// FAVORITE_ROW
								 
				 view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.favourite_row,null);
				// Kept in a field so didSelectRowAtSection can swap the favourite image in place
				// without rebuilding the table.
				favoriteIcon = (ImageView) view.findViewById(R.id.favoriteRowIcon);
				favoriteIcon.setVisibility(View.VISIBLE);
				if(clubLocation.isFavourite()){
					favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.favourite));
				}else{
					favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.notfavourite));					
				}
				String rowTitle = sectionItem.get(section).sublist.get(row).title;
				((TextView) view.findViewById(R.id.favoriteRowCellTextView)).setText(rowTitle);
				
					 Util.setPrimaryTextColorToTextView((TextView) view.findViewById(R.id.favoriteRowCellTextView));

			}	
			else if (row == 1) {

				// FIND_US_HERE
				
				 view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.restaurant_tablerow,null);
				 // The find-us row shows its separator and hides its icon.
				 view.findViewById(R.id.detailViewCellSeparator).setVisibility(View.VISIBLE);
				 ((TextView) view.findViewById(R.id.detailViewcellTextView)).setText(sectionItem.get(section).sublist.get(row).title);
				 
				 Util.setPrimaryTextColorToTextView((TextView) view.findViewById(R.id.detailViewcellTextView));
					
				 view.findViewById(R.id.detailViewCellImage).setVisibility(View.GONE);
			}
			} else {
				 view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.restaurant_tablerow,null);
				DetailListItem currentSection = sectionItem.get(section);
				DetailListItem currentRow = currentSection.sublist.get(row);
				((TextView) view.findViewById(R.id.detailViewcellTextView)).setText(currentRow.title);
				
				Util.setPrimaryTextColorToTextView((TextView) view.findViewById(R.id.detailViewcellTextView));
		
				// imageUrl holds a drawable resource name such as "phoneicon", resolved at runtime
				// with getIdentifier; opening hours rows pass null and keep the layout's default
				// image.
				if (currentRow.imageUrl != null) {
					int id = getResources().getIdentifier(currentRow.imageUrl,"drawable", getActivity().getPackageName());
					Drawable iconImage = getResources().getDrawable(id);
					((ImageView) view.findViewById(R.id.detailViewCellImage)).setImageDrawable(iconImage);
		
				}
		
			}

		}
		return view;
	}

	
	
	@Override
	public void didSelectRowAtSection(int section, int row,View view) {
		
		 // Dispatches on the row tag; FIND_US_HERE and OpeningHoursRow rows have no branch, so
		 // tapping them does nothing.
		 DetailListItem rowItem = sectionItem.get(section).sublist.get(row);
		
		String currentRowTag = rowItem.tag;
		
		if(currentRowTag != null){
			
			if (currentRowTag.equals("FAVORITE_ROW")) {
				// The flag and icon flip first, then the ClubLocation DAO writes the change; a
				// failed update is only printed, so the toggled state stays in memory.
				if(clubLocation.isFavourite()){
					clubLocation.setFavourite(false);
					favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.notfavourite));
				}else{
					clubLocation.setFavourite(true);
					favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.favourite));					
				}
				 //Update Data Base
				try {
					DatabaseHelper.getInstance(getActivity()).getClubLocationDAO().update(clubLocation);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			else if (currentRowTag.equals("PHONE_NO_ROW")) {
				dialNumber(clubLocation.getPhone());
			} 
			else if (currentRowTag.equals("EMAIL_ROW")) {				
				openComposeMail(clubLocation.getEmail());
			} 
			else if (currentRowTag.equals("WEBSITE_ROW")) {
				// The website opens inside the app in a WebViewDetailFragment added under the tag
				// "ClubLocation".
				WebViewDetailFragment webViewDetailFragment=new WebViewDetailFragment();
				webViewDetailFragment.setClubUrl(clubLocation.getWebsite());
				RalveNiaActivity.addFragment(getFragmentManager(), webViewDetailFragment, "ClubLocation");
			}	
			else if (currentRowTag.equals("ADDRESS_ROW")){	
				//Opening the Direction In google maps
				Util.loadDirection(getActivity(),clubLocation.getLocation());
			}
		}
		
	}
	
	/**
	 * Appends sections in a fixed order: favourite and find-us always, contact when phone, email
	 * or website exists, opening hours when any row was built, and address when any address part
	 * exists. It appends to sectionItem, so calling it twice without resetting the list duplicates
	 * sections.
	 */
	public void setupClubInfo(){
		if(clubLocation!=null){
			rowItem = new ArrayList<DetailListItem>();
		
			{	
				FragmentManager fragmentManager;
				if(useChildManager){
					fragmentManager=getChildFragmentManager();		
				}
				else{
					fragmentManager=getFragmentManager();			
				}
				// With images, the slider is shown, given the images, its separator made visible
				// and its parent sized by Util; without images it is hidden.
				if(clubLocation.getImages().size()>0){
					fragmentManager.beginTransaction().show(slideImageFragment).commit();		
					slideImageFragment.setAttributeImages(40, clubLocation.getImages(),getClass().getSimpleName());
					scrollViewSeparator.setVisibility(View.VISIBLE);
					imageSliderParrentLayout.setLayoutParams(Util.imageSliderParams());
				}
				else{
				fragmentManager.beginTransaction().hide(slideImageFragment).commit();		
				}
			
		}
			
			rowItem.add(new DetailListItem(
					getResources().getString(R.string.club_location_fragment_favorites_row_title),null,null,"FAVORITE_ROW"));				
			rowItem.add(new DetailListItem(
					getResources().getString(R.string.club_location_fragment_find_us_here),null,null,"FIND_US_HERE"));				
				 
			// The null title here is why section 0 has no header view.
			sectionItem.add(new DetailListItem(null,null, rowItem));

			rowItem = new ArrayList<DetailListItem>();
			if(clubLocation.getPhone()!=null){
				rowItem.add(new DetailListItem(clubLocation.getPhone(), "phoneicon",null,"PHONE_NO_ROW"));
			}
			if(clubLocation.getEmail()!=null){
				rowItem.add(new DetailListItem(clubLocation.getEmail(), "mailicon",null,"EMAIL_ROW"));
			}
			if(clubLocation.getWebsite()!=null){
				rowItem.add(new DetailListItem(clubLocation.getWebsite(), "websiteicon",null,"WEBSITE_ROW"));
			}

			if(rowItem.size() > 0){
			sectionItem.add(new DetailListItem(
					getResources().getString(R.string.club_location_fragment_contact_section_header),null,rowItem));
			}
		
			rowItem = new ArrayList<DetailListItem>();
						
		    //Filling the opening hours table, grouping consecutive days with the same hours
		    ClubLocationHours clubHours;
			clubHours = clubLocation.getHours();
		
			try {
				
				// Hours are read by reflection: each weekday getter name is matched among
				// OperatingHours' declared methods and invoked on clubHours, so clubHours must be
				// an OperatingHours instance or invoke throws into the catch below.
				Method[] methods = OperatingHours.class.getDeclaredMethods();

				String weekdays[] = {"getMonday", "getTuesday", "getWednesday", "getThursday",
	                       "getFriday", "getSaturday", "getSunday"};
				
				 String repeatedCharacter =null;
				 String tmpWeekDay = null;
				 int repeatCount = 0;
				 int dayCount =0;
				 String previousWeekday = null;
			    // A row is added when a run of equal hours closes, and the seventh day closes the
			    // last run. For example, all seven days at "9-5" give one row, "Monday - Sunday
			    // 9-5", and a run of one day names only that day.
			    for (String weekday:weekdays){
			    	dayCount++;
			        for(Method method : methods){
			            if(method.getName().equals(weekday)){		
			            	if(tmpWeekDay == null){
			            		// substring(3) drops the "get" prefix, so "getMonday" gives
			            		// "Monday".
			            		tmpWeekDay = weekday.substring(3);
			            	}
			            	String tmp_repeatedCharacter = (String) method.invoke(clubHours);
			            	// Example: Monday to Friday "9-5" and weekend "Closed". Tuesday to
			            	// Friday raise repeatCount to 4; Saturday differs, so "Monday - Friday
			            	// 9-5" is added and the run restarts at Saturday with "Closed"; Sunday
			            	// matches, and the seventh day adds "Saturday - Sunday Closed".
			            	if(repeatedCharacter != null && repeatedCharacter.equals(tmp_repeatedCharacter)){
			            		repeatCount = repeatCount + 1;
			            	}else if(repeatedCharacter != null){
			            		// The hours changed, so the run ended on the previous day.
			            		rowItem.add(new DetailListItem(tmpWeekDay + (repeatCount == 0 ? "" : " - " + previousWeekday.substring(3)) + " " + repeatedCharacter,null,null,"OpeningHoursRow"));
			            		tmpWeekDay = weekday.substring(3);
			            		repeatedCharacter = null;
			            		repeatCount = 0;
			            	}
			            	if(repeatedCharacter == null){
			            		repeatedCharacter = tmp_repeatedCharacter;
			            	}
			            	// The last day closes whatever run is open, using the current day as
			            	// its end.
			            	if(dayCount == weekdays.length){
			            		rowItem.add(new DetailListItem(tmpWeekDay + (repeatCount == 0 ? "" : " - " + weekday.substring(3)) + " " + repeatedCharacter,null,null,"OpeningHoursRow"));
			            	}
			            }
			        	
			        }
			        // Holds the previous day's getter name, used as the end of a run when the next
			        // day's hours differ.
			        previousWeekday = weekday;
			    }
			    if(rowItem.size() > 0){
			    sectionItem.add(new DetailListItem(
						getResources().getString(R.string.club_location_fragment_openinghours_section_header),null,rowItem));
			    }
			} catch (Exception e) {
				// Any reflection failure is only logged; the opening hours section is added after
				// the loop, so it is left out entirely.
				Log.e(getClass().getName(), "Method Not found");
				e.printStackTrace();
			}
			rowItem = new ArrayList<DetailListItem>();
			// Each non-null part is appended with a trailing comma; for example, address "1 Main
			// St" and city "Town" with the other parts null give "1 Main St,Town,". The row is
			// added only if some part is present.
			String address = new String();
		
			Location locationDetails = clubLocation.getLocation();
			if(locationDetails.getAddress()!=null){
				address+= locationDetails.getAddress()+ ",";
			}
			if(locationDetails.getCity()!=null){
				address+=locationDetails.getCity()+ ",";
			}
			if(locationDetails.getState()!=null){
				address+=locationDetails.getState()+ ",";
			}
			if(locationDetails.getPostcode()!=null){
				address+=locationDetails.getPostcode()+ ",";
			}
			if(locationDetails.getCountry()!=null){
				address+=locationDetails.getCountry() + ",";
			}
			if(address.length() > 0){
				rowItem.add(new DetailListItem(address, "directionsicon",null,"ADDRESS_ROW"));
			}
			
			if(rowItem.size() > 0){
			sectionItem.add(new DetailListItem(
					getResources().getString(R.string.club_location_fragment_Address_section_header),null,rowItem));
			}
		}
	}

	@Override
	public void onLeftNavigationItemClicked() {
		// Left Navigation of ActionBar
		System.out.println("Left Navigation Pressed");
		EventDetailFragment.setEvent(EventDetailFragment.event);
		DetailsFragment.getInstance().popCurrentFragment();
	}

	@Override
	public void onRightNavigationItemClicked() {
			// Checks in with the club's Facebook page id and then redraws the action bar with no
			// right item text.
			CheckinWithLogin(clubLocation.getFacebookPageId());
			//To remove the CheckIn event button only for Club location fragment		
			mActionbar.setItemsVisibility(true, false, true);
			mActionbar.setItemsText("Back", clubLocation.getTitle(),null);
	}


	public void dialNumber(final String phoneNo){
		
		TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		
		// PHONE_TYPE_NONE means the device has no telephony radio, so an alert shows the number
		// instead of calling.
		int phoneType = manager.getPhoneType();
		
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_NONE:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
			builder.setMessage(getString(R.string.phone_error_msg_name)+" " + phoneNo + " instead")  
			       .setTitle(R.string.phone_error_title_name)  
			       .setCancelable(false)
			       .setPositiveButton(R.string.ok_action_name,  
			           new DialogInterface.OnClickListener() {  
			           public void onClick(DialogInterface dialog, int id) {  
			                dialog.dismiss();  
			           }  
			       });  
			AlertDialog alert = builder.create();  
			alert.show();
			break;
		default:
			String phoneCallUri="tel:"+phoneNo;
		   	// ACTION_CALL places the call straight away without the dialer, which Android allows
		   	// only with the CALL_PHONE permission.
		   	Intent phoneCallIntent=new Intent(Intent.ACTION_CALL);
		   	phoneCallIntent.setData(Uri.parse(phoneCallUri));
		   	startActivity(phoneCallIntent);
			break;
		}
	}
	
	public void openComposeMail(String emailId){

		
		// The chooser lets the user pick a mail app for a message with the club address as
		// recipient, a resource subject and an empty HTML body.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
         String emailTo[]={emailId,""};
         emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,emailTo);
         emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_name));
         emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(""));
         emailIntent.setType("text/html");
         startActivity(Intent.createChooser(emailIntent, "Send mail client :"));

	}
	
}
