package com.facebook.share;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's share API. Instead of posting to Facebook it logs each post or
 * check-in it is handed, so that a run can see what the app shared.
 */
public final class ShareApi {

	private static final List<ShareLinkContent> SHARED = Collections.synchronizedList(new ArrayList<ShareLinkContent>());

	private ShareApi() {
	}

	/**
	 * Returns false, and shares nothing, without a logged-in session.
	 */
	public static boolean share(ShareLinkContent content) {
		if (AccessToken.getCurrentAccessToken() == null) {
			return false;
		}
		Log.i(ShareApi.class.getName(), "Shared: " + content.getContentDescription() + " link: " + content.getContentUrl() + " place: " + content.getPlaceId());
		SHARED.add(content);
		return true;
	}

	/**
	 * What was shared so far, oldest first.
	 */
	public static List<ShareLinkContent> getShared() {
		return SHARED;
	}
}
