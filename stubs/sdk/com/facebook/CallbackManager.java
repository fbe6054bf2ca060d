/*
 * Stand-in for the Facebook SDK's CallbackManager: hands the activity result of an SDK screen
 * (login, share, game request) to what was registered for that screen's request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	/** What a screen does with its activity result. */
	public interface Screen {
		void onResult(int resultCode, Intent data);
	}

	private final Map<Integer, Screen> screens = new HashMap<Integer, Screen>();

	/** Replaces what was registered for the request code before. */
	public void register(int requestCode, Screen screen) {
		screens.put(requestCode, screen);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Screen screen = screens.get(requestCode);
		if (screen == null)
			return false;
		screen.onResult(resultCode, data);
		return true;
	}

	public static class Factory {
		public static CallbackManager create() {
			FacebookSdk.check();
			return new CallbackManager();
		}
	}
}
