/*
 * Stand-in for the Facebook SDK's Profile: none is current until a login's profile arrives;
 * each change is told to the started ProfileTrackers.
 */
package com.facebook;

import android.net.Uri;

public class Profile {
	private static Profile current;
	private final String id, name;
	private final Uri link;

	public Profile(String id, String name, Uri linkUri) {
		this.id = id;
		this.name = name;
		this.link = linkUri;
	}

	public static Profile getCurrentProfile() {
		return current;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile old = current;
		current = profile;
		// Profiles are compared by identity here, where the SDK compares them with equals.
		if (old != profile)
			ProfileTracker.changed(old, profile);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Uri getLinkUri() {
		return link;
	}
}
