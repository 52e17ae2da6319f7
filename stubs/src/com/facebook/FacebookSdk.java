package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point (a sign-in and social service that is not rebuilt
 * here). It only remembers the application context.
 */
public final class FacebookSdk {

	private static Context applicationContext;

	private FacebookSdk() {
	}

	/**
	 * May be called more than once; later calls keep the first context.
	 */
	public static synchronized void sdkInitialize(Context context) {
		if (applicationContext == null && context != null) {
			applicationContext = context.getApplicationContext();
		}
	}
}
