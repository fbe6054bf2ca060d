/* Stand-in for the Facebook SDK's ProfileTracker: told of each current-profile change while started. */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
	private static final List<ProfileTracker> started = new ArrayList<ProfileTracker>();

	/**
	 * Unlike the Facebook SDK, whose ProfileTracker constructor also starts tracking, a tracker
	 * here hears of no profile change until startTracking() is called.
	 */
	public ProfileTracker() {
		FacebookSdk.check();
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void startTracking() {
		if (!started.contains(this))
			started.add(this);
	}

	public void stopTracking() {
		started.remove(this);
	}

	static void changed(Profile oldProfile, Profile currentProfile) {
		for (ProfileTracker tracker : new ArrayList<ProfileTracker>(started))
			tracker.onCurrentProfileChanged(oldProfile, currentProfile);
	}
}
