/* Stand-in for Google Play services' UserRecoverableAuthException: carries the screen that lets the user consent. */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
	private final Intent _intent;

	public UserRecoverableAuthException(String msg, Intent intent) {
		super(msg);
		_intent = intent;
	}

	public Intent getIntent() {
		return _intent;
	}
}
