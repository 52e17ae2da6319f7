package au.net.ralvenia.receiver;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
 * Helper class to handle Wake up alarms from device.
 * 
 */
public class EventReminderHelper {

	/**
	 * Looks up the event by the "EventServerID" extra (0 when absent). It shows a three-button
	 * dialog when the activity is running, and otherwise posts a notification. Any exception,
	 * including a failed lookup, is only printed.
	 */
	public static void handleEventReminder(final Context context, Intent intent) {
		try {
			// get the EventID as alarm setter has set into Intent.
			final Event selectedEvent = DatabaseHelper.getInstance(context).getEventDAO()
					.getByServerID(intent.getLongExtra("EventServerID", 0));

			// if the activity is active; show dialog with three
			// different buttons (Show Event/Remind Me Later/Cancel)
			if (RalveNiaActivity.getActivity() != null) {
				// show an alertdialog
				Log.i(null, "Showing Alert");
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						RalveNiaActivity.getActivity());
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
								// If the event detail screen is already shown, reload it instead
								// of stacking another fragment.
								if (curFragment instanceof EventDetailFragment) {
									// for cureent fragment reload with owned
									// data.
									((EventDetailFragment) curFragment).reloadEventDetail(selectedEvent);
								} else {
									// for other fragment replace with new fragment and
									// show owned data.
									EventDetailFragment eventDetailFragment = new EventDetailFragment();
									// setEvent is static, so the event is set on the class before
									// the new fragment is shown.
									EventDetailFragment.setEvent(selectedEvent);
									DetailsFragment.getInstance().replaceFragment(eventDetailFragment, "eventFragment");
									Log.i(null, "Go to Event Detail Screen of Current Alarm");
								}
								// Clears the stored alarm state once the user has opened the
								// event.
								cancelCurrentEventReminder(context, selectedEvent);
								dialog.dismiss();

							}
						})
						// set onClick of alert for Negative Button
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								cancelCurrentEventReminder(context, selectedEvent);
								dialog.cancel();
								Log.i(null, "Cancel allarm");
							}
						})
						// set onClick of alert for Neutral Button
						.setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if user wants to Remind later , fix a 10 minut time to remind and display
								// notification again
								long remindAt = new Date(System.currentTimeMillis()).getTime() + 10 * 60 * 1000;

								AlarmManager alarmManager = (AlarmManager) RalveNiaActivity.getActivity()
										.getSystemService(Context.ALARM_SERVICE);
								Intent intentAlarm = new Intent(RalveNiaActivity.getActivity(),
										EventReminderReciever.class);
								intentAlarm.putExtra("EventServerID", selectedEvent.getServerId());
								// Request code is the server ID cast to int, which keeps only its
								// low 32 bits. With FLAG_UPDATE_CURRENT, a later alarm for the
								// same event replaces this one, and cancelCurrentEventReminder
								// rebuilds the same intent to find it.
								PendingIntent pendingIntent = PendingIntent.getBroadcast(
										RalveNiaActivity.getActivity(), (int) selectedEvent.getServerId(),
										intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
								alarmManager.set(AlarmManager.RTC_WAKEUP, remindAt, pendingIntent);

								Log.i(null, "Alarm is set by Remind me latter for 10 Minut");
								dialog.dismiss();
							}
						});
				alertDialogBuilder.show();
			} else {
				// we need to create a notification for alarm on onboard
				// notification Manager
				Log.i(null, "Adding to notifications");
				// three steps to create a notification
				// 1- Create an intent to open club activity
				Intent activityIntent = new Intent(context, RalveNiaActivity.class);
				// Request code 0 and no flags, so every reminder notification shares one intent
				// that only opens the activity.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
				// 2- Create the notification with set values
				NotificationCompat.Builder pushMessage = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.launcher_icon).setContentTitle("Reminder")
						.setContentText(selectedEvent.getName()).setContentIntent(contentIntent).setAutoCancel(true);
				// 3- Notify notification to NotificationManager
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Fixed id 0: a newer reminder replaces any reminder notification still showing.
				notificationManager.notify(0, pushMessage.build());
				// The alarm state is cleared as soon as the notification is posted, without
				// waiting for the user to open it.
				cancelCurrentEventReminder(context, selectedEvent);
			}
			Log.i(null, "onReceive");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the broadcast PendingIntent with the same receiver and request code used when the
	 * alarm was set, so AlarmManager cancels that alarm. It then clears the event's alarm flag and
	 * expiry and saves the event. Failures are only logged.
	 */
	public static void cancelCurrentEventReminder(Context mContext, Event mSelectedEvent) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent updateServiceIntent = new Intent(mContext, EventReminderReciever.class);
		updateServiceIntent.putExtra("EventServerID", mSelectedEvent.getServerId());
		PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(mContext,
				(int) mSelectedEvent.getServerId(), updateServiceIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancel alarms
		
		if (pendingUpdateIntent != null) {
			try {
				alarmManager.cancel(pendingUpdateIntent);
				// Also cancels the PendingIntent itself so it can no longer be sent.
				pendingUpdateIntent.cancel();
				mSelectedEvent.setAlarmSet(false);
				mSelectedEvent.setAlarmExpieryTime(0L);
				DatabaseHelper.getInstance(mContext).getEventDAO().update(mSelectedEvent);
				Event event = DatabaseHelper.getInstance(mContext).getEventDAO()
						.getByServerID(mSelectedEvent.getServerId());
				Log.i(null, "No Alarm Set.");
			} catch (Exception e) {
				Log.i(null, "AlarmManager update was not canceled. " + e.toString());
			}
		}
	}
}
