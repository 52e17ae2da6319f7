/*
 * Shows the reminder form for one event and schedules or cancels an alarm for it. setEventToRemind
 * must load the event before the view is created, since onCreateView reads it without a null check
 * and fills the hours field from its saved alarm. Tapping the enable row toggles the static
 * isAllarmSet flag, and turning it off cancels the alarm at once. The Save button then passes the
 * typed hours to saveSelectedEventReminder. That method schedules an AlarmManager broadcast to
 * EventReminderReciever and writes the alarm fields back through the event DAO.
 */
package au.net.ralvenia.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.receiver.EventReminderReciever;
import au.net.ralvenia.util.Util;

import java.util.Date;

public class EventReminderFragment extends Fragment implements View.OnClickListener,View.OnFocusChangeListener, ActionBar.ActionBarListener{
	/**
	 * Static, so the on/off state is shared by every instance. onCreateView sets it from the
	 * event, onClick toggles it, and onRightNavigationItemClicked reads it to choose between
	 * saving and just going back.
	 */
	static boolean isAllarmSet;
	Event eventReminder;
	RelativeLayout enableReminder;
	EditText hourEditText;
	ImageView toggleCheckImage;
	TextView headerTextView;

	private ActionBar mActionbar;

	public EventReminderFragment() {
	}

	public void setEventToRemind(long eventServerID) {
		try{
		eventReminder = DatabaseHelper.getInstance(null).getEventDAO().getByServerID(eventServerID);
		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view=inflater.inflate(R.layout.fragment_event_reminder,container, false);

		enableReminder=(RelativeLayout)view.findViewById(R.id.enableReminder);
		enableReminder.setOnClickListener(this);

		toggleCheckImage=(ImageView)view.findViewById(R.id.togglebutton);

		headerTextView=(TextView)view.findViewById(R.id.headerTextView);
		hourEditText=(EditText)view.findViewById(R.id.hourEditText);
		hourEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		hourEditText.setOnFocusChangeListener(this);
	
		// For a saved alarm the hours are rebuilt from event time minus expiry time, divided by
		// 3,600,000 ms. Integer division truncates: 3.5 hours before shows "3".
		if(eventReminder.isAlarmSet()){
			long alarmExpiryTime=eventReminder.getAlarmExpieryTime();
			long eventTime=Util.gmtLongToLocalLongConverstion(eventReminder.getDateAndTime().getTime());
			
			hourEditText.setText(Long.toString((eventTime - alarmExpiryTime)/(1000*60*60)));
		
			headerTextView.setVisibility(View.VISIBLE);
			hourEditText.setVisibility(View.VISIBLE);
			toggleCheckImage.setVisibility(View.VISIBLE);
			isAllarmSet=true;
		}else{
			headerTextView.setVisibility(View.INVISIBLE);
			hourEditText.setVisibility(View.INVISIBLE);
			toggleCheckImage.setVisibility(View.INVISIBLE);
			// A new reminder defaults to one hour before the event.
			hourEditText.setText("1");
			isAllarmSet=false;

		}
	
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActionbar = DetailsFragment.getInstance().getActionBar();
		mActionbar.setItemsVisibility(true, true,true);
		mActionbar.setItemsText("Back", getResources().getString(R.string.event_reminder_title_name), getResources().getString(R.string.event_reminder_save_button_name));
		mActionbar.setActionBarListener(this);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onLeftNavigationItemClicked() {
		DetailsFragment.getInstance().popCurrentFragment();
	}

	@Override
	public void onRightNavigationItemClicked() {
		if(isAllarmSet){
			long hour;
			try {
				// Empty or non-numeric text becomes 0, which saveSelectedEventReminder rejects
				// with the minimum-hour dialog.
				hour = Integer.parseInt(hourEditText.getText().toString());
			} catch (NumberFormatException e) {
				// an empty field is treated like zero hours
				hour = 0;
			}
			saveSelectedEventReminder(hour);
		}
		else{
			Log.i(null, "Do Nothing and Go Back to EventDetail");
			DetailsFragment.getInstance().popCurrentFragment();
		}
	}


	public void saveSelectedEventReminder(long hour) {
		
		// Zero or negative hours show a dialog and leave the form open.
		if(hour<=0){
			Util.showDialog(getActivity(),  null,  getResources().getString(R.string.event_reminder_error_msg_for_min_hour), 0);
			return;
		}
		
		long currentTime=new Date(System.currentTimeMillis()).getTime();
		long eventTime=Util.gmtLongToLocalLongConverstion(eventReminder.getDateAndTime().getTime());

		// Example: with the event 5.5 hours away and 6 hours asked for, the check fails. maxHour
		// truncates to 5, and the dialog offers that figure.
		if(eventTime<(hour*60*60*1000)+currentTime){//reminder time would already be in the past
			long maxHour=(eventTime-currentTime)/(1000*60*60);
			Util.showDialog(getActivity(),  null,  getResources().getString(R.string.event_reminder_error_msg_for_expired_hour)+" "
					+ maxHour+
					" hours.", 0);
		
			// Closes only when no reminder can be set, the event being within the hour.
			if((eventTime-currentTime)<(1000*60*60)){
				DetailsFragment.getInstance().popCurrentFragment();
			}
			
		}else{
			// The alarm fires the chosen hours before the event, in the same local-converted
			// milliseconds used by the checks above.
			long expireTime=eventTime-(hour*60*60*1000);

			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			Intent intentAlarm = new Intent(getActivity(), EventReminderReciever.class);
			intentAlarm.putExtra("EventServerID", eventReminder.getServerId());
			// The event's server id, cast to int, is the request code, and FLAG_CANCEL_CURRENT
			// replaces any pending intent already made for this event. cancelCurrentEventReminder
			// rebuilds the same intent so its cancel matches this one.
			PendingIntent pendingIntent=PendingIntent.getBroadcast(getActivity(),(int)eventReminder.getServerId(), intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
			// RTC_WAKEUP takes wall-clock time and wakes the device when the alarm goes off.
			alarmManager.set(AlarmManager.RTC_WAKEUP, expireTime, pendingIntent);
			Log.i(null, "Allarm Saved");

			eventReminder.setAlarmSet(true);
			eventReminder.setAlarmExpieryTime(expireTime);
			try {
				// A failed update is only printed, so the alarm stays scheduled even if the event
				// row keeps its old alarm fields.
				DatabaseHelper.getInstance(null).getEventDAO().update(eventReminder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DetailsFragment.getInstance().popCurrentFragment();
		
		}
	
	}

	@Override
	public void onClick(View v) {

		// Turning the reminder on only reveals the fields; nothing is scheduled until Save.
		if(!isAllarmSet){
			headerTextView.setVisibility(View.VISIBLE);
			hourEditText.setVisibility(View.VISIBLE);
			toggleCheckImage.setVisibility(View.VISIBLE);
			isAllarmSet=true;
		}else{
			// Turning it off cancels the alarm and clears the stored fields immediately, without
			// waiting for Save.
			cancelCurrentEventReminder();
			hourEditText.setText("1");
			headerTextView.setVisibility(View.INVISIBLE);
			hourEditText.setVisibility(View.INVISIBLE);
			toggleCheckImage.setVisibility(View.INVISIBLE);
			isAllarmSet=false;
		}

	}

	public void cancelCurrentEventReminder(){
		AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		Intent updateServiceIntent = new Intent(getActivity(), EventReminderReciever.class);
		updateServiceIntent.putExtra("EventServerID", eventReminder.getServerId());
		// AlarmManager.cancel matches on the intent's component and request code, not its extras.
		// FLAG_UPDATE_CURRENT returns the existing pending intent or creates one, so the cancel
		// goes ahead either way.
		PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(getActivity(), (int) eventReminder.getServerId(), updateServiceIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Cancel alarms
		try {
			if (pendingUpdateIntent != null) {
				alarmManager.cancel(pendingUpdateIntent);
				pendingUpdateIntent.cancel();
				eventReminder.setAlarmSet(false);
				eventReminder.setAlarmExpieryTime(0);
				DatabaseHelper.getInstance(null).getEventDAO().update(eventReminder);
				Log.i(null, "Allarm canceled");
			}
		} catch (Exception e) {
			// Any failure, including the DAO update, is only logged, and the form is still
			// switched off.
			Log.i(null, "AlarmManager update was not canceled. " + e.toString());
		}	

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The keyboard follows the focus of the hours field: it is shown when the field gains
		// focus and hidden when it loses it.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

		if (hasFocus) {
			imm.showSoftInput(hourEditText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(hourEditText.getWindowToken(), 0);
		}
	}


}
