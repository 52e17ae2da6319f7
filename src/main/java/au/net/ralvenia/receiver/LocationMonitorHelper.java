/*
 * Turns a location-monitor intent into promotion actions. It reads the entering flag, server id
 * and type extras, and fires a check-in when the type matches ClubLocation's simple name. On exit
 * it calls the timer with a null task and updates the menu; on entry it starts the timer with a
 * LocationTargetedPromotionTask.
 */
package au.net.ralvenia.receiver;

import android.content.Context;
import android.content.Intent;

import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.fragments.util.FacebookBaseFragment;
import au.net.ralvenia.util.RalveNiaTimer;

/**
 * Helper class to process location monitor events
 * 
 */
public class LocationMonitorHelper {

	public static void handleLocationMonitor(Context context, Intent data) {
		System.out.println("Promotion region entered");
		// A missing extra defaults to false, so an intent without it takes the exit branch.
		boolean isEntering = data.getBooleanExtra("entering", false);
		long serverId = data.getLongExtra("serverId", 0);
		String type = data.getStringExtra("type");
		System.out.println("ServerId : " + serverId);

		// fire clubLocation check in event
		if (type.equalsIgnoreCase(ClubLocation.class.getSimpleName())) {
			// Call for CheckIn Event
			FacebookBaseFragment.CheckIn(data.getLongExtra("clubLocationServerId", 0));
		}
		 //clear any alert pending
		if(!isEntering){
			RalveNiaTimer.startLocationTargetedTimer(serverId, 0, null);
			MenuFragment.onLocationTargetedPromotionLocationUpdate(isEntering, serverId, type);
		}else{
			RalveNiaTimer.startLocationTargetedTimer(serverId, 0, new RalveNiaTimer.LocationTargetedPromotionTask(isEntering, serverId, type));
		}
	}

}
