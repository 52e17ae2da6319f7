/*
 * Receives the location monitor broadcast and passes its context and intent unchanged to
 * LocationMonitorHelper, which does the handling.
 */
package au.net.ralvenia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.net.ralvenia.receiver.LocationMonitorHelper;

public class LocationMonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationMonitorHelper.handleLocationMonitor(context, intent);
	}

}
