/*
 * Stand-in for Google Play services' GoogleAuthUtil: issues an OAuth token per account and scope,
 * cached until cleared. Tokens are built from the account name. Both calls block, so like the
 * real ones they throw IllegalStateException on the main thread.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GoogleAuthUtil {
	private static final Map<String, String> _tokens = new HashMap<String, String>();
	private static int _issued = 0;

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException {
		notOnMainThread();
		if (accountName == null || accountName.isEmpty())
			throw new IOException("no account");
		String key = accountName + " " + scope;
		if (!_tokens.containsKey(key))
			_tokens.put(key, "token-" + accountName + "-" + (++_issued));
		return _tokens.get(key);
	}

	public static synchronized void clearToken(Context context, String token) {
		notOnMainThread();
		_tokens.values().remove(token);
	}

	private static void notOnMainThread() {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
	}
}
