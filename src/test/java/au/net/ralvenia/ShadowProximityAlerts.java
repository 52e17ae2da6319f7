package au.net.ralvenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric's LocationManager keeps no proximity alerts; this one lists each alert it is
 * handed as "latitude,longitude,serverId,type", and its PendingIntent to fire. robolectric.properties registers it for every
 * test, so that all of them share one sandbox.
 */
@Implements(LocationManager.class)
public class ShadowProximityAlerts extends ShadowLocationManager {

	public static final List<String> alerts = new ArrayList<String>();
	public static final List<PendingIntent> intents = new ArrayList<PendingIntent>();

	@Implementation
	protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
		Intent saved = shadowOf(intent).getSavedIntent();
		intents.add(intent);
		alerts.add(latitude + "," + longitude + "," + saved.getLongExtra("serverId", 0) + "," + saved.getStringExtra("type"));
	}
}
