/*
 * Stand-in for Firebase's FirebaseInstanceId: the push token is null until a test's own
 * setToken(...) gives one, as when no token has been issued yet.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId _instance = new FirebaseInstanceId();
	private volatile String _token;

	public static FirebaseInstanceId getInstance() {
		return _instance;
	}

	public String getToken() {
		return _token;
	}

	public void setToken(String token) {
		_token = token;
	}
}
