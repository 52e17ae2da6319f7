package au.net.ralvenia.receiver;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.fragments.DetailsFragment;
import au.net.ralvenia.fragments.EventDetailFragment;

import java.util.Date;

/**
 * Receiver class to handle event reminder alarms
 * 
 */
public class EventReminderReciever extends BroadcastReceiver {
	/**
	 * Keeps the builder and event between onReceive and the button callbacks, which run later.
	 */
	AlertDialog.Builder alertDialogBuilder;
	Event selectedEvent;

	@Override
	public void onReceive(final Context context, Intent intent) {

		// If the lookup throws, the exception is printed and nothing is shown.
		try {
			// get the EventID as alarm setter has set into Intent.
			selectedEvent = DatabaseHelper.getInstance(context).getEventDAO()
					.getByServerID(intent.getLongExtra("EventServerID", 0));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// if the activity is active; show dialog with three
		// different buttons (Show Event/Remind Me Later/Cancel)
		if (RalveNiaActivity.getActivity() != null) {
			// show an alertdialog
			Log.i(null, "Showing Alert");
			alertDialogBuilder = new AlertDialog.Builder(RalveNiaActivity.getActivity());
			// set dialog's title
			alertDialogBuilder.setTitle("Reminder");
			// set dialog's message
			alertDialogBuilder.setMessage(selectedEvent.getName())
					// Back button does not dismiss the dialog
					.setCancelable(false)
					// set onClick of alert for Postive button
					.setPositiveButton("Show Event", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// if user wants to see event information, create
							// new fragment and show selected event detail;
							Fragment curFragment = DetailsFragment.getInstance().getCurFragment();
							// Reuse the detail screen already showing rather than pushing a second
							// one.
							if (curFragment instanceof EventDetailFragment) {
								// reload data for Event DetailFragment
								((EventDetailFragment) curFragment).reloadEventDetail(selectedEvent);
							} else {
								EventDetailFragment eventDetailFragment = new EventDetailFragment();
								// Static setter: the event is set on the class before the fragment
								// is shown.
								EventDetailFragment.setEvent(selectedEvent);
								DetailsFragment.getInstance().replaceFragment(eventDetailFragment, "eventFragment");
								Log.i(null, "Go to Event Detail Screen of Current Alarm");
							}
							// Clears the stored alarm state after the event is opened.
							cancelCurrentEventReminder(context);
							dialog.dismiss();

						}
					})
					// set onClick of alert for Negative Button
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							cancelCurrentEventReminder(context);
							dialog.cancel();
							Log.i(null, "Cancel allarm");
						}
					})
					// set onClick of alert for Neutral Button
					.setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// add 10 mintue to current time
							long remindAt = new Date(System.currentTimeMillis()).getTime() + 10 * 60 * 1000;

							AlarmManager alarmManager = (AlarmManager) RalveNiaActivity.getActivity()
									.getSystemService(Context.ALARM_SERVICE);
							Intent intentAlarm = new Intent(RalveNiaActivity.getActivity(),
									EventReminderReciever.class);
							intentAlarm.putExtra("EventServerID", selectedEvent.getServerId());
							// Request code is the server ID cast to int (low 32 bits).
							// FLAG_UPDATE_CURRENT makes this replace any pending alarm for the
							// same event, and cancelCurrentEventReminder must build an identical
							// intent to cancel it.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(RalveNiaActivity.getActivity(),
									(int) selectedEvent.getServerId(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
							alarmManager.set(AlarmManager.RTC_WAKEUP, remindAt, pendingIntent);

							Log.i(null, "Alarm is set by Remind me latter for 10 Minut");
							dialog.dismiss();
						}
					});
			alertDialogBuilder.show();
		} else {
			// we need to create a notification for alarm on menu
			// notification Manager
			Log.i(null, "Adding to notifications");
			// three steps to create a notification
			// 1- Create an intent to open club activity
			Intent activityIntent = new Intent(context, RalveNiaActivity.class);
			// Request code 0 with no flags: all reminder notifications share one intent that opens
			// the activity.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
			// 2- Create the notification with set values
			NotificationCompat.Builder pushMessage = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.launcher_icon).setContentTitle("Reminder")
					.setContentText(selectedEvent.getName()).setContentIntent(contentIntent).setAutoCancel(true);
			// 3- Notify notification to NotificationManager
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Fixed id 0, so each reminder replaces the previous one on screen.
			notificationManager.notify(0, pushMessage.build());
			// The alarm state is cleared right after posting, before the user responds.
			cancelCurrentEventReminder(context);
		}
		Log.i(null, "onReceive");

	}

	/**
	 * {@link #cancelCurrentEventReminder(Context)} used to cancel current Reminder (Pending intent) using {@link Event}
	 * and {@link Context}.
	 * 
	 * @param mContext - current Context for Event alarm
	 */
	public void cancelCurrentEventReminder(Context mContext) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent updateServiceIntent = new Intent(mContext, EventReminderReciever.class);
		updateServiceIntent.putExtra("EventServerID", selectedEvent.getServerId());
		// Must match the intent and request code used when the alarm was set, or AlarmManager will
		// not find it.
		PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(mContext, (int) selectedEvent.getServerId(),
				updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancel alarms
		
		if (pendingUpdateIntent != null) {
			try {
				alarmManager.cancel(pendingUpdateIntent);
				pendingUpdateIntent.cancel();
				selectedEvent.setAlarmSet(false);
				selectedEvent.setAlarmExpieryTime(0L);
				DatabaseHelper.getInstance(mContext).getEventDAO().update(selectedEvent);
				// Re-reads the event so the field holds the copy just stored.
				selectedEvent = DatabaseHelper.getInstance(mContext).getEventDAO()
						.getByServerID(selectedEvent.getServerId());
				Log.i(null, "No Alarm Set.");
			} catch (Exception e) {
				Log.i(null, "AlarmManager update was not canceled. " + e.toString());
			}
		}
	}
}
