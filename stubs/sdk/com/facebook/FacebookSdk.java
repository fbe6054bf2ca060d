/*
 * Stand-in for the Facebook SDK's FacebookSdk: remembers that sdkInitialize ran, which the
 * callback manager and profile tracker need first.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static boolean initialized;

	public static void sdkInitialize(Context applicationContext) {
		// A null context leaves the SDK uninitialized here, where the real sdkInitialize throws.
		initialized = applicationContext != null;
	}

	static void check() {
		if (!initialized)
			throw new IllegalStateException("The Facebook SDK has not been initialized, call sdkInitialize first");
	}
}
