/*
 * Exercises sharing from the event, image-preview and club-location screens, the Twitter browser
 * login and tweet dialog, and the Settings screen that clears both sessions. Facebook shares are
 * read back from ShareApi's recorded list and tweets from the stub server's list. In both cases
 * the test counts entries before the action and reads the new one after it. start() clears the
 * Facebook access token, so every test begins with no session unless it sets one. Screens are
 * opened from menu rows or by placing a fragment in DetailsFragment directly, and top() reads the
 * newest entry of the activity's fragment stack.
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

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import au.net.ralvenia.AppTestSupport;
import au.net.ralvenia.R;
import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.customcontrols.ClubsTableView;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.fragments.util.FacebookBaseFragment;
import au.net.ralvenia.fragments.util.TwitterUtil;
import au.net.ralvenia.util.Util;

import com.facebook.AccessToken;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareLinkContent;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sharing to Facebook and Twitter, checking in, and Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingAndSettingsTest {

	private RalveNiaActivity activity;

	@Before
	public void start() throws Exception {
		activity = AppTestSupport.startApp();
		AccessToken.setCurrentAccessToken(null);
	}

	/**
	 * The newest fragment on the activity's stack, such as the post screen pushed over the event
	 * details.
	 */
	private static Object top() {
		return RalveNiaActivity.fragments.get(RalveNiaActivity.fragments.size() - 1);
	}

	/**
	 * The event and location screens list their actions in this table, and tapRow finds a row by
	 * its label.
	 */
	private static ClubsTableView table() {
		return (ClubsTableView) DetailsFragment.getInstance().getCurFragment().getView().findViewById(R.id.genericTableView);
	}

	/** The event's screen, once its image is downloaded. */
	private void openJazz() throws Exception {
		AppTestSupport.sync();
		// Event 51 is shown after a sync. The wait, of up to 15 s, lasts until its image 151 has a
		// local path, so a post can include the image link.
		EventDetailFragment.setEvent(DatabaseHelper.getInstance(null).getEventDAO().getByServerID(51));
		DetailsFragment.getInstance().replaceFragment(new EventDetailFragment(), "EventFragment");
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return DatabaseHelper.getInstance(null).getAccountItemImageDAO().getByServerID(151).getLocalPath() != null;
			}
		}, 15000);
	}

	private static ShareLinkContent lastShared() {
		return ShareApi.getShared().get(ShareApi.getShared().size() - 1);
	}

	@Test
	public void postToWallLogsInAndSharesTheMessageAndImageLink() throws Exception {
		openJazz();
		tapRow(table(), "Post to Facebook");
		FacebookPostFragment post = (FacebookPostFragment) top();
		String message = ((EditText) post.getView().findViewById(R.id.fragmentFacebookPostMessage)).getText().toString();
		// The post opens with a prefilled attending message that includes the event's name.
		assertTrue(message, message.startsWith("I will be attending Jazz on the Lake on "));
		((EditText) post.getView().findViewById(R.id.fragmentFacebookPostMessage)).setText("See you at the jazz!");
		int shared = ShareApi.getShared().size();
		// The action bar's right text posts, and exactly one new share must be recorded.
		post.getView().findViewById(R.id.actionbarRightNavigationText).performClick();
		assertEquals(shared + 1, ShareApi.getShared().size());
		assertEquals("See you at the jazz!", lastShared().getContentDescription());
		// The shared link is the image's server URL, not the downloaded local file.
		assertEquals("http://api.service.example/images/jazz.bmp", lastShared().getContentUrl().toString());
	}

	@Test
	public void postToWallFromAnEventWithNoImageSharesTheMessage() throws Exception {
		AppTestSupport.sync();
		// Event 54 has no image, so there is nothing to wait for. The default text is shared with
		// no content URL.
		EventDetailFragment.setEvent(DatabaseHelper.getInstance(null).getEventDAO().getByServerID(54));
		DetailsFragment.getInstance().replaceFragment(new EventDetailFragment(), "EventFragment");
		idle(300);
		tapRow(table(), "Post to Facebook");
		FacebookPostFragment post = (FacebookPostFragment) top();
		int shared = ShareApi.getShared().size();
		post.getView().findViewById(R.id.actionbarRightNavigationText).performClick();
		assertEquals(shared + 1, ShareApi.getShared().size());
		assertTrue(lastShared().getContentDescription().startsWith("I will be attending Happy Hour on "));
		assertEquals(null, lastShared().getContentUrl());
	}

	@Test
	public void previewFacebookButtonOpensThePostWithTheImage() throws Exception {
		// The home screen's slider image opens the preview, whose Facebook button opens a post
		// prefilled with "Check this out!" that shares that image's URL.
		idle(1500);
		activity.findViewById(R.id.sliderImageImageview).performClick();
		idle(500);
		((ImagePreviewFragment) top()).getView().findViewById(R.id.fragmentImagePreviewFacebookButton).performClick();
		idle(500);
		FacebookPostFragment post = (FacebookPostFragment) top();
		assertEquals("Check this out!", ((EditText) post.getView().findViewById(R.id.fragmentFacebookPostMessage)).getText().toString());
		post.getView().findViewById(R.id.actionbarRightNavigationText).performClick();
		assertEquals("http://api.service.example/images/club-front.bmp", lastShared().getContentUrl().toString());
	}

	@Test
	public void checkInAtALocationWithAPageHidesTheButton() throws Exception {
		// Club location 11 is placed directly. Its check-in shares with the location's page id,
		// after which the action bar's right container is no longer shown.
		ClubLocationFragment argenton = new ClubLocationFragment();
		argenton.setClubLocation(DatabaseHelper.getInstance(null).getClubLocationDAO().getByServerID(11));
		DetailsFragment.getInstance().replaceFragment(argenton, "ClubLocationInfoFragment");
		idle(300);
		activity.findViewById(R.id.actionbarRightNavigationText).performClick();
		assertEquals("clubmacquarie", lastShared().getPlaceId());
		assertFalse(activity.findViewById(R.id.actionbarRightContainer).isShown());
	}

	@Test
	public void tweetLogsInThroughTheBrowserThenPostsTheEventWithItsImage() throws Exception {
		openJazz();
		tapRow(table(), "Tweet");
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// peekNextStartedActivity looks at the intent without consuming it, so
				// getNextStartedActivity below can still read the browser intent.
				return shadowOf(RalveNiaActivity.getActivity()).peekNextStartedActivity() != null;
			}
		}, 10000);
		Uri authorize = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("/twitter/oauth/authenticate", authorize.getPath());

		// The browser returns to the app with the verifier.
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("oauth://t4jsample?oauth_token=" + authorize.getQueryParameter("oauth_token")
				+ "&oauth_verifier=granted"));
		Robolectric.buildActivity(RalveNiaActivity.class, back).setup();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TwitterUtil.isLoggedIn(RalveNiaActivity.getActivity());
			}
		}, 10000);
		AppTestSupport.menuLoaded();

		Event jazz = DatabaseHelper.getInstance(null).getEventDAO().getByServerID(51);
		TwitterUtil.tweet(RalveNiaActivity.getActivity(), null, jazz.getImages(), jazz);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((EditText) dialog.findViewById(R.id.dialogTwitterPostetMessage)).getText().toString();
		// Unlike the Facebook text, the tweet text has a capital "On" before the date.
		assertTrue(text, text.startsWith("I will be attending Jazz on the Lake On "));
		// The anonymous Callable captures this count, so it must stay effectively final.
		int tweets = AppTestSupport.server().tweets.size();
		dialog.findViewById(R.id.dialogTwitterPostTitlebarRighttNavigation).performClick();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppTestSupport.server().tweets.size() > tweets;
			}
		}, 10000);
		Map<String, String> tweet = AppTestSupport.server().tweets.get(tweets);
		assertEquals(text, tweet.get("text"));
		// The stub server records whether media came with the tweet, so "yes" shows the event
		// image was attached.
		assertEquals("yes", tweet.get("media"));
	}

	@Test
	public void tweetTextSaysAttendedForAPastEventAndWarnsWhenOffline() throws Exception {
		// The logged-in preference is enough for the post dialog to open without the browser
		// login.
		Util.storePreference(activity, "twitterIsLoggedIn", "true");
		Event past = new Event();
		past.loadFromJSON(new JSONObject().put("id", 1).put("createDate", 0).put("modifyDate", 0).put("hidden", false).put("name", "Regatta")
				.put("dateAndTime", 1262340000000L));
		TwitterUtil.tweet(activity, null, null, past);
		Dialog post = ShadowDialog.getLatestDialog();
		assertEquals("I attended Regatta On 01 01, 2010 10:00 AM",
				((EditText) post.findViewById(R.id.dialogTwitterPostetMessage)).getText().toString());

		// A tweet that does not go through says so.
		Util.storePreference(activity, "twitterOauthToken", "member-token");
		Util.storePreference(activity, "twitterOauthSecret", "member-secret");
		AppTestSupport.server().up.set(false);
		ShadowDialog.reset();
		post.findViewById(R.id.dialogTwitterPostTitlebarRighttNavigation).performClick();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppTestSupport.alertMessages().contains("Unable to post the tweet.");
			}
		}, 10000);
		AppTestSupport.server().up.set(true);

		// Offline, tweet answers with the network alert.
		AppTestSupport.setOnline(activity, false);
		ShadowAlertDialog.reset();
		TwitterUtil.tweet(activity, null, null, past);
		idle(100);
		assertEquals("No network connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void settingsShowTheVersionAndClearTheSessions() throws Exception {
		Util.storePreference(activity, "twitterIsLoggedIn", "true");
		tapRow(menu(), "Settings");
		idle(300);
		View settings = DetailsFragment.getInstance().getCurFragment().getView();
		// The version label and number appear as one text with no space.
		assertTrue(texts(settings).contains("Version:2.9"));

		View clearTwitter = settings.findViewById(R.id.settingsFragmentCleartwitterTextView);
		assertTrue(clearTwitter.isShown());
		// Clearing the Twitter session logs the app out and hides that option.
		clearTwitter.performClick();
		assertFalse(TwitterUtil.isLoggedIn(activity));
		assertFalse(clearTwitter.isShown());

		AccessToken.setCurrentAccessToken(new AccessToken("member"));
		View clearFacebook = settings.findViewById(R.id.settingsFragmentClearFacebookTextView);
		// Clearing the Facebook session hides its option. The following check-in finds no session
		// and shares nothing, so the count stays the same.
		clearFacebook.performClick();
		assertFalse(clearFacebook.isShown());
		// The next check-in finds no session: it would have to log in first.
		int shared = ShareApi.getShared().size();
		FacebookBaseFragment.CheckIn("clubmacquarie");
		assertEquals(shared, ShareApi.getShared().size());
	}
}
