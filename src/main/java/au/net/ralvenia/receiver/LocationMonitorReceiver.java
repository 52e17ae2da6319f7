/*
 * Receives location-monitor broadcasts and runs the same steps as
 * LocationMonitorHelper.handleLocationMonitor. It does an optional ClubLocation check-in first. It
 * then makes a null-task timer call plus a menu update on exit, or a timer call with a
 * LocationTargetedPromotionTask on entry.
 */
package au.net.ralvenia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.fragments.util.FacebookBaseFragment;
import au.net.ralvenia.util.RalveNiaTimer;

/**
 * Receiver Class to handle location monitor events
 * 
 */
public class LocationMonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent data) {

		System.out.println("Promotion region entered");
		boolean isEntering = data.getBooleanExtra("entering", false);
		// A missing extra yields 0, and that 0 is still passed on to the timer and menu calls as
		// the id.
		long serverId = data.getLongExtra("serverId", 0);
		String type = data.getStringExtra("type");
		System.out.println("ServerId : " + serverId);

		// fire clubLocation check in event
		if (type.equalsIgnoreCase(ClubLocation.class.getSimpleName())) {
			// Call for CheckIn Event
			FacebookBaseFragment.CheckIn(data.getLongExtra("clubLocationServerId", 0));
		}

		// clear any alert pending
		if (!isEntering) {
			RalveNiaTimer.startLocationTargetedTimer(serverId, 0, null);
			MenuFragment.onLocationTargetedPromotionLocationUpdate(isEntering, serverId, type);
		} else {
			// The task carries the same isEntering, serverId and type, so it can act on entry
			// later.
			RalveNiaTimer.startLocationTargetedTimer(serverId, 0, new RalveNiaTimer.LocationTargetedPromotionTask(
					isEntering, serverId, type));
		}
	}

}
