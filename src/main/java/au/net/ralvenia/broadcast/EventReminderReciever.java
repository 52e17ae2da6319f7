/*
 * Receives the event reminder broadcast and passes its context and intent unchanged to
 * EventReminderHelper, which does the handling.
 */
package au.net.ralvenia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.net.ralvenia.receiver.EventReminderHelper;

public class EventReminderReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		EventReminderHelper.handleEventReminder(context, intent);
	}

}
