/*
 * Stand-in for the Facebook SDK's AccessToken: none is current until a login succeeds; it holds
 * the token text and the granted/declined permissions of the signed-in user.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AccessToken {
	private static AccessToken current;
	private final String token;
	private final Set<String> permissions, declined;

	public AccessToken(String token, Collection<String> permissions, Collection<String> declinedPermissions) {
		this.token = token;
		this.permissions = Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
		this.declined = Collections.unmodifiableSet(new LinkedHashSet<String>(declinedPermissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Set<String> getDeclinedPermissions() {
		return declined;
	}
}
