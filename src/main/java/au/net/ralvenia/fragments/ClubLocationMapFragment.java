/*
 * Shows every location of Util.club that is not hidden as a map marker, and opens a
 * ClubLocationFragment when a marker's info window is tapped. The map is looked up one second
 * after the activity is created, on a Timer thread that hands the work to the UI thread; then
 * markers are added and the camera fitted. mMarkerClubLocations links each marker to its location
 * for the click handler. onResume titles the shared action bar with the count of shown locations,
 * and onDestroyView removes the nested map fragment.
 */
package au.net.ralvenia.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.util.Util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ClubLocationMapFragment extends Fragment  implements  GoogleMap.OnInfoWindowClickListener,ActionBar.ActionBarListener {
	
	private GoogleMap mGoogleMap;
	
	private MapFragment mMapFragment;
	/**
	 * Filled only by addClubLocations, so it stays empty until the delayed map lookup has run.
	 */
	private HashMap<Marker, ClubLocation> mMarkerClubLocations = new HashMap<Marker, ClubLocation>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_club_location_map, parent, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The user may have left within the second.
				if(getActivity() == null) {
					return;
				}
				// GoogleMap must be used on the main thread, so the lookup and markers run through
				// runOnUiThread; isAdded guards against the fragment being detached in between.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(!isAdded()) {
							return;
						}
						// Same lookup order as the slider in ClubLocationFragment: parent manager
						// first, then the child manager.
						mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentClubLocationMapGoogleMap);
						if(mMapFragment == null) {
							mMapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentClubLocationMapGoogleMap);
						}
						
						mGoogleMap = mMapFragment.getMap();
						mGoogleMap.setOnInfoWindowClickListener(ClubLocationMapFragment.this);
						
						addClubLocations();
					}
				});
			}
		}, 1000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ActionBar actionbar = DetailsFragment.getInstance().getActionBar();
		actionbar.setItemsVisibility(true, false, true);
		// Counts the locations that get a marker, the hidden ones left out.
		int shownLocations = 0;
		for(ClubLocation clubLocation : Util.club.getClubLocations()) {
			if(!clubLocation.isHidden()) {
				shownLocations++;
			}
		}
		actionbar.setItemsText("Back", shownLocations + " Locations", null);
		actionbar.setActionBarListener(this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Left within the first second, the map has not been looked up yet. It is removed
		// through the manager that holds it.
		Fragment map = (mMapFragment != null) ? mMapFragment : getFragmentManager().findFragmentById(R.id.fragmentClubLocationMapGoogleMap);
		if(map != null && !map.getFragmentManager().isDestroyed()) {
			map.getFragmentManager().beginTransaction().remove(map).commit();
		}
	}
	
	private void addClubLocations() {
		LatLngBounds.Builder latlngBounds = new LatLngBounds.Builder();
		for(ClubLocation clubLocation : Util.club.getClubLocations()) {
			if(clubLocation.isHidden()) {
				continue;
			}
			
			// Every marker gets the same title resource; the snippet is "address, city" from the
			// location.
			Marker marker = mGoogleMap.addMarker(new MarkerOptions()
												.position(new LatLng(clubLocation.getLocation().getLatitude(), clubLocation.getLocation().getLongitude()))
												.title(getResources().getString(RalveNiaActivity.portingValues.CLUB_LOCATION_MAP_INFO_TITLE_RES_ID))
												.snippet(clubLocation.getLocation().getAddress() + ", " + clubLocation.getLocation().getCity()));
			
			System.out.println("Latitude : " + marker.getPosition().latitude + " Longitude : " + marker.getPosition().longitude);
			
			latlngBounds.include(marker.getPosition());
			mMarkerClubLocations.put(marker, clubLocation);
		}
		
		// Fits the camera to all markers with 10 px padding. With no marker, the bounds have no
		// points and the camera stays.
		if(!mMarkerClubLocations.isEmpty()) {
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngBounds.build(), 10));
		}
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		ClubLocationFragment clubLocationFragment = new ClubLocationFragment();
		// The location comes from the marker-to-location map filled when markers were added.
		clubLocationFragment.setClubLocation(mMarkerClubLocations.get(marker));
		
		DetailsFragment.getInstance().replaceFragment(clubLocationFragment, "ClubLocationInfoFragment");
	}

	@Override
	public void onLeftNavigationItemClicked() {
		// Back pops this screen; the right item has no action here.
		DetailsFragment.getInstance().popCurrentFragment();
	}

	@Override
	public void onRightNavigationItemClicked() {
	}
}
