package com.facebook.login;

import android.app.Fragment;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's login manager. There is no Facebook to ask, so a login opens a
 * session at once and makes it the current access token.
 */
public class LoginManager {

	private static final LoginManager INSTANCE = new LoginManager();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
		AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString()));
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
