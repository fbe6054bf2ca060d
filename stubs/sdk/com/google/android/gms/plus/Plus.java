/*
 * Stand-in for Google Play services' Plus API. Signed out by default: a test's own
 * Plus.signIn(...) picks the account that GoogleApiClient.connect() then signs in with;
 * clearDefaultAccount and revokeAccessAndDisconnect drop it again.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	/**
	 * API and both scopes are plain values here, while in Play services API is an Api and the
	 * scopes are Scope objects.
	 */
	public static final Object API = "plus";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final String SCOPE_PLUS_PROFILE = "https://www.googleapis.com/auth/plus.me";

	private static volatile String _accountName;
	private static volatile Person _person;

	public static void signIn(String accountName, String id, String displayName, String profileUrl) {
		_person = new Person(id, displayName, profileUrl);
		_accountName = accountName;
	}

	/** Read by the GoogleApiClient stand-in when it connects. */
	public static boolean isSignedIn() {
		return _person != null;
	}

	public static void signOut() {
		_accountName = null;
		_person = null;
	}

	private static void requireConnected(GoogleApiClient client) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected");
	}

	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	public static final class Account {
		public void clearDefaultAccount(GoogleApiClient client) {
			requireConnected(client);
			signOut();
		}

		public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
			boolean ok = client.isConnected();
			signOut();
			client.disconnect();
			return new PendingResult<Status>(new Status(ok));
		}

		public String getAccountName(GoogleApiClient client) {
			requireConnected(client);
			return _accountName;
		}
	}

	public static final class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			requireConnected(client);
			return _person;
		}
	}
}
