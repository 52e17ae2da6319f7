package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token: the session that LoginManager opens. Null while
 * nobody is logged in.
 */
public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}
}
