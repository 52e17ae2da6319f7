package au.net.ralvenia.fragments.util;

import android.app.Fragment;
import android.net.Uri;
import android.util.Log;

import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.util.Util;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareLinkContent;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the screens that post to Facebook: sharing a message with a link, and checking in at a
 * page. Both log in to Facebook first when there is no session.
 */
public abstract class FacebookBaseFragment extends Fragment {

	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	protected void CheckinWithLogin(String facebookPageId) {
		logIn();
		CheckIn(facebookPageId);
	}

	/**
	 * Shares message with url (a link or an image's address) on the user's wall; a null url
	 * shares the message alone.
	 */
	protected boolean shareImage(String message, String url) {
		logIn();
		ShareLinkContent.Builder content = new ShareLinkContent.Builder().setContentDescription(message);
		if (url != null) {
			content.setContentUrl(Uri.parse(url));
		}
		return ShareApi.share(content.build());
	}

	/**
	 * Checks in at the page of the club's location clubLocationServerId, the one the user has
	 * entered. The location receivers call it, so it never throws.
	 */
	public static void CheckIn(long clubLocationServerId) {
		try {
			for (ClubLocation clubLocation : Util.club.getClubLocations()) {
				if (clubLocation.getServerId() == clubLocationServerId) {
					CheckIn(clubLocation.getFacebookPageId());
				}
			}
		} catch (Exception e) {
			Log.e(FacebookBaseFragment.class.getName(), "Unable to check in");
			e.printStackTrace();
		}
	}

	/**
	 * Checks in at facebookPageId when there is one and a Facebook session is open.
	 */
	public static void CheckIn(String facebookPageId) {
		try {
			if (facebookPageId != null && AccessToken.getCurrentAccessToken() != null) {
				ShareApi.share(new ShareLinkContent.Builder().setPlaceId(facebookPageId).build());
			}
		} catch (Exception e) {
			Log.e(FacebookBaseFragment.class.getName(), "Unable to check in");
			e.printStackTrace();
		}
	}

	private void logIn() {
		if (AccessToken.getCurrentAccessToken() == null) {
			LoginManager.getInstance().logInWithPublishPermissions(this, PUBLISH_PERMISSIONS);
		}
	}
}
