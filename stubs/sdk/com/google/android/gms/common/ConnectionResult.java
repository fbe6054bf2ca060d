/*
 * Stand-in for Google Play services' ConnectionResult: an error code and, when the user can fix
 * it, the screen to start for a result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int RESOLUTION_REQUIRED = 6;
	public static final int SERVICE_MISSING_PERMISSION = 19;

	private final int _code;
	private final Intent _resolution;

	public ConnectionResult(int code, Intent resolution) {
		_code = code;
		_resolution = resolution;
	}

	public int getErrorCode() {
		return _code;
	}

	public boolean hasResolution() {
		return _resolution != null;
	}

	/**
	 * This resolution is an Intent started with startActivityForResult; the library's is a
	 * PendingIntent sent as an IntentSender.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (_resolution == null)
			throw new IntentSender.SendIntentException("no resolution");
		activity.startActivityForResult(_resolution, requestCode);
	}
}
