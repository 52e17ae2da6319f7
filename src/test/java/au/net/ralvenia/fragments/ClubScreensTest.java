/*
 * Drives the running app from its start screen into the club screens: club info, the location map,
 * location details, restaurant and facility details, web pages and the image preview. Screens are
 * reached by tapping table rows and action bar views, and each step is followed by a call to idle
 * before the next check reads the screen. The screen in the detail pane is read from
 * DetailsFragment's current fragment. Pages opened on top of it, such as web pages and the image
 * preview, are read as the last entry of RalveNiaActivity.fragments. Map checks go through the
 * GoogleMap of the map fragment, both to read its markers and to click their info windows.
 */
package au.net.ralvenia.fragments;

import static au.net.ralvenia.AppTestSupport.idle;
import static au.net.ralvenia.AppTestSupport.menu;
import static au.net.ralvenia.AppTestSupport.tapRow;
import static au.net.ralvenia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import au.net.ralvenia.AppTestSupport;
import au.net.ralvenia.R;
import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.customcontrols.ClubsTableView;
import au.net.ralvenia.db.DatabaseHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Club info, locations, the map, restaurants, web pages and the image gallery, reached as a user
 * reaches them from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubScreensTest {

	/**
	 * The activity that startApp launched, set again before each test.
	 */
	private RalveNiaActivity activity;

	@Before
	public void start() throws Exception {
		activity = AppTestSupport.startApp();
	}

	/**
	 * The screen currently shown in the detail pane, as tracked by the DetailsFragment singleton.
	 */
	private static Fragment detail() {
		return DetailsFragment.getInstance().getCurFragment();
	}

	/**
	 * Looks inside the fragment's own view, so it works only once that fragment has created its
	 * view.
	 */
	private static ClubsTableView table(Fragment fragment, int id) {
		return (ClubsTableView) fragment.getView().findViewById(id);
	}

	/**
	 * Opens the map from the club info row with the given text, then clicks the info window of the
	 * marker at the given index. The row text depends on how many locations are counted, so it is
	 * passed in. The idle after the tap comes before the markers are read.
	 */
	private ClubLocationFragment openLocationFromMap(String row, int marker) throws Exception {
		tapRow(table(detail(), R.id.clubInfoTableView), row);
		idle(1500);
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentClubLocationMapGoogleMap)).getMap();
		map.clickInfoWindow(map.getMarkers().get(marker));
		idle(300);
		return (ClubLocationFragment) detail();
	}

	@Test
	public void sideMenuOpensAndClosesAndItsRowsOpenScreens() throws Exception {
		View pane = activity.findViewById(R.id.mainScreenDetailContainer);
		activity.findViewById(R.id.actionbarLeftView).performClick();
		idle(500);
		// The left action bar view slides the detail pane to the right to uncover the side menu,
		// so its x becomes positive.
		assertTrue(pane.getX() > 0);
		MainScreenFragment.getInstance().showDetailAnimation();
		idle(500);
		// showDetailAnimation slides the pane back to x = 0.
		assertEquals(0, pane.getX(), 0);

		activity.findViewById(R.id.actionbarLeftView).performClick();
		idle(500);
		tapRow(menu(), "Settings");
		idle(500);
		// Choosing a menu row both closes the menu and shows the chosen screen in the detail pane.
		assertEquals(0, pane.getX(), 0);
		assertTrue(detail() instanceof SettingsFragment);
	}

	@Test
	public void clubInfoShowsSliderLocationsDescriptionAndContact() throws Exception {
		List<String> rows = texts(table(detail(), R.id.clubInfoTableView));
		// The description row is compared after trim, so whitespace around its text does not
		// matter.
		assertEquals(Arrays.asList("3  Locations", "Club Macquarie sits on the shore of the lake, with dining, bowls and sailing for members and their guests.",
				"Contact", "http://api.service.example/pages/club"), Arrays.asList(rows.get(0), rows.get(1).trim(), rows.get(2), rows.get(3)));
		assertTrue(detail().getView().findViewById(R.id.clubInfoFragmentSliderParentLayout).isShown());

		tapRow(table(detail(), R.id.clubInfoTableView), "http://api.service.example/pages/club");
		// The web page is found as the last entry of RalveNiaActivity.fragments rather than
		// through detail().
		assertTrue(RalveNiaActivity.fragments.get(RalveNiaActivity.fragments.size() - 1) instanceof WebViewDetailFragment);
	}

	@Test
	public void mapShowsAMarkerPerLocationAndItsInfoWindowOpensTheLocation() throws Exception {
		tapRow(table(detail(), R.id.clubInfoTableView), "3  Locations");
		idle(1500);
		assertTrue(detail() instanceof ClubLocationMapFragment);
		GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentClubLocationMapGoogleMap)).getMap();
		// One marker for each of the three locations.
		assertEquals(3, map.getMarkers().size());
		Marker bowls = map.getMarkers().get(1);
		assertEquals("Club location", bowls.getTitle());
		assertEquals("20 Green Lane, Boolaroo", bowls.getSnippet());
		assertEquals(-32.9587, map.getCamera().getBounds().southwest.latitude, 1e-9);

		map.clickInfoWindow(bowls);
		idle(300);
		// The info window of marker 1 opens that location's details, showing its phone and hours
		// rows.
		assertTrue(texts(detail().getView()).containsAll(Arrays.asList("02 5550 0200", "Monday - Sunday 9am - 5pm")));
	}

	@Test
	public void backWithinTheMapsFirstSecondLeavesItQuietly() throws Exception {
		tapRow(table(detail(), R.id.clubInfoTableView), "3  Locations");
		// Back is tapped straight after the locations row, before any idle, while the map is still
		// being opened.
		activity.findViewById(R.id.actionbarLeftView).performClick();
		idle(1500);
		// The early back still lands on club info.
		assertTrue(detail() instanceof ClubInfoFragment);
		tapRow(table(detail(), R.id.clubInfoTableView), "3  Locations");
		idle(1500);
		// Opening the map again afterwards shows exactly three markers.
		assertEquals(3, ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentClubLocationMapGoogleMap)).getMap().getMarkers().size());
	}

	@Test
	public void mapTitleCountsTheLocationsItShows() throws Exception {
		// Hides location 13 through the stub server with a raised modifyDate, and the sync brings
		// the change into the app.
		AppTestSupport.serve(new JSONObject().put("id", 13).put("modifyDate", 3000).put("hidden", true));
		AppTestSupport.sync();
		// Going to Settings and then back to Club Info shows the club info screen afresh after the
		// sync, and its locations row now reads "2  Locations".
		tapRow(menu(), "Settings");
		tapRow(menu(), "Club Info");
		tapRow(table(detail(), R.id.clubInfoTableView), "2  Locations");
		idle(1500);
		assertEquals(2, ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentClubLocationMapGoogleMap)).getMap().getMarkers().size());
		// The action bar title has one space where the club info row has two.
		assertEquals("2 Locations", texts(activity.findViewById(R.id.actionbarTitle)).get(0));
	}

	/**
	 * Opens the details of location 11 directly, without the map: the fragment is given its
	 * location before replaceFragment shows it.
	 */
	private void openArgenton() throws Exception {
		ClubLocationFragment argenton = new ClubLocationFragment();
		argenton.setClubLocation(DatabaseHelper.getInstance(null).getClubLocationDAO().getByServerID(11));
		DetailsFragment.getInstance().replaceFragment(argenton, "ClubLocationInfoFragment");
		idle(300);
	}

	@Test
	public void aSliderWhoseFirstImageIsNotDownloadedShowsTheOthers() throws Exception {
		openArgenton();
		// Waits, with a limit of 15000, until image 112 has a local path, meaning it has been
		// downloaded.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return DatabaseHelper.getInstance(null).getAccountItemImageDAO().getByServerID(112).getLocalPath() != null;
			}
		}, 15000);
		// Back leaves the location screen before the update, so that the screen is built again
		// afterwards.
		activity.findViewById(R.id.actionbarLeftView).performClick();
		idle(300);
		// The first image moves to an address that cannot be downloaded.
		AppTestSupport.serve(new JSONObject().put("id", 11).put("modifyDate", 3000).put("images", new JSONArray()
				.put(new JSONObject().put("id", 111).put("createDate", 1000).put("modifyDate", 3000).put("hidden", false).put("url", "http://api.service.example/gone.bmp"))
				.put(new JSONObject().put("id", 112).put("createDate", 1000).put("modifyDate", 1000).put("hidden", false).put("url", "http://api.service.example/images/argenton-2.bmp"))));
		// Only image 111 gets a raised modifyDate; image 112 keeps its own, and the sync applies
		// both.
		AppTestSupport.sync();
		// Reopening builds the slider from the updated images.
		openArgenton();
		activity.findViewById(R.id.sliderImageImageview).performClick();
		idle(500);
		ImagePreviewFragment preview = (ImagePreviewFragment) RalveNiaActivity.fragments.get(RalveNiaActivity.fragments.size() - 1);
		// Only the downloaded image reaches the preview, counted as "1 / 1"; if the check fails,
		// the message lists the texts that were shown.
		assertTrue(texts(preview.getView()).toString(), texts(preview.getView()).contains("1 / 1"));
	}

	@Test
	public void locationDetailsShowItsRowsAndTheFavouriteIsStored() throws Exception {
		ClubLocationFragment argenton = openLocationFromMap("3  Locations", 0);
		List<String> rows = texts(table(argenton, R.id.genericTableView));
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Favourite", "Find us here", "02 5550 0100", "reception@clubmacquarie.example",
				"Monday - Friday 10am - 10pm", "Saturday - Sunday 9am - 12am")));
		// This location offers the Check In action in the action bar.
		assertTrue(texts(activity.findViewById(R.id.actionbarRightContainer)).contains("Check In"));

		// Tapping Favourite stores this location as the favourite, which changes club info once
		// the screen is shown again.
		tapRow(table(argenton, R.id.genericTableView), "Favourite");
		// The action bar's "Back", twice: to the map, then to Club Info.
		activity.findViewById(R.id.actionbarLeftView).performClick();
		idle(1500);
		activity.findViewById(R.id.actionbarLeftView).performClick();
		idle(300);
		// With a favourite stored, the first club info row names that location.
		assertEquals("Club Macquarie Argenton", texts(table(detail(), R.id.clubInfoTableView)).get(0));

		// With the favourite stored, the locations row reads "2  Locations", and marker index 2
		// opens the sailing location.
		ClubLocationFragment sailing = openLocationFromMap("2  Locations", 2);
		assertTrue(texts(table(sailing, R.id.genericTableView)).containsAll(Arrays.asList("Monday - Friday Closed", "Saturday 7am - 3pm", "Sunday Closed")));
		// The sailing location hides the action bar's right container, unlike the first location.
		assertFalse(activity.findViewById(R.id.actionbarRightContainer).isShown());
	}

	@Test
	public void locationRowsCallMailAndGiveDirections() throws Exception {
		ClubLocationFragment argenton = openLocationFromMap("3  Locations", 0);
		tapRow(table(argenton, R.id.genericTableView), "02 5550 0100");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The tel: data carries the phone text exactly as shown, spaces included.
		assertEquals("tel:02 5550 0100", call.getDataString());

		tapRow(table(argenton, R.id.genericTableView), "reception@clubmacquarie.example");
		// The started intent carries the mail intent as its EXTRA_INTENT extra, so the recipient
		// is read from that inner intent.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("reception@clubmacquarie.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		tapRow(table(argenton, R.id.genericTableView), "1 Lake Street,Argenton,NSW,2284,Australia,");
		// The address row starts directions to the location's stored coordinates, the same
		// latitude that the database test reads for location 11.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("daddr=-32.9361,151.6277&mode=driving"));

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Once the phone type is set to none, tapping the phone row shows a dialog with the number
		// instead of starting a call.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		tapRow(table(argenton, R.id.genericTableView), "02 5550 0100");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This device cannot make calls. Please dial 02 5550 0100 instead", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void webPageShowsItsButtonsAndALoadErrorShowsTheErrorDialog() throws Exception {
		ClubLocationFragment argenton = openLocationFromMap("3  Locations", 0);
		tapRow(table(argenton, R.id.genericTableView), "http://api.service.example/pages/argenton");
		WebViewDetailFragment page = (WebViewDetailFragment) RalveNiaActivity.fragments.get(RalveNiaActivity.fragments.size() - 1);
		WebView webView = (WebView) page.getView().findViewById(R.id.webView);
		assertEquals("http://api.service.example/pages/argenton", shadowOf(webView).getLastLoadedUrl());
		assertTrue(texts(page.getView()).containsAll(Arrays.asList("Back", "Forward", "Reload", "Stop", "Done")));

		// Simulates a failed page load by calling the page's WebViewClient directly with an error.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "http://api.service.example/pages/argenton");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to load the page.", shadowOf(dialog).getMessage().toString());
		// Confirming the error dialog removes the web page.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(300);
		assertFalse(page.isAdded());
	}

	@Test
	public void galleryPreviewPagesThroughTheImages() throws Exception {
		// Lets the club info slider settle before its image is tapped.
		idle(1500);
		activity.findViewById(R.id.sliderImageImageview).performClick();
		idle(500);
		ImagePreviewFragment preview = (ImagePreviewFragment) RalveNiaActivity.fragments.get(RalveNiaActivity.fragments.size() - 1);
		View view = preview.getView();
		assertTrue(texts(view).contains("1 / 2"));
		view.findViewById(R.id.fragmentImagePreviewRightArrowButton).performClick();
		assertTrue(texts(view).contains("2 / 2"));
		view.findViewById(R.id.fragmentImagePreviewRightArrowButton).performClick();
		// At the last image the right arrow keeps "2 / 2", so paging does not wrap around.
		assertTrue(texts(view).contains("2 / 2"));
		view.findViewById(R.id.fragmentImagePreviewLeftArrowButton).performClick();
		assertTrue(texts(view).contains("1 / 2"));
		view.findViewById(R.id.fragmentImagePreviewDoneButton).performClick();
		idle(300);
		assertFalse(preview.isAdded());
	}

	@Test
	public void restaurantAndFacilityDetailsFromTheMenu() throws Exception {
		// Syncs before using the menu's restaurant and facility rows.
		AppTestSupport.sync();
		tapRow(menu(), "The Bistro");
		idle(500);
		List<String> rows = texts(table(detail(), R.id.genericTableView));
		// The hours rows join days and times with " - ", and the address row joins its parts with
		// ", ".
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Dinner menu", "Club Macquarie Argenton", "02 5550 0110", "bistro@clubmacquarie.example",
				"Monday to Friday - 12pm - 9pm", "Saturday to Sunday - 11am - 10pm", "1 Lake Street, Level 1, Argenton, NSW, 2284, Australia")));

		tapRow(table(detail(), R.id.genericTableView), "Dinner menu");
		WebViewDetailFragment menu = (WebViewDetailFragment) RalveNiaActivity.fragments.get(RalveNiaActivity.fragments.size() - 1);
		// The menu document is loaded through a page whose address ends with the document's own
		// address as the url parameter.
		assertTrue(shadowOf((WebView) menu.getView().findViewById(R.id.webView)).getLastLoadedUrl()
				.endsWith("url=http://api.service.example/pages/dinner-menu.pdf"));
		// Pops the web page so that the side menu can be used again for the next row.
		RalveNiaActivity.popCurrentFragment();

		tapRow(menu(), "Gym");
		idle(500);
		// The facility shows its hours in the same day and time form as the restaurant.
		assertTrue(texts(table(detail(), R.id.genericTableView)).containsAll(Arrays.asList("Monday to Saturday - 6am - 9pm", "Sunday - 8am - 6pm")));
	}
}
