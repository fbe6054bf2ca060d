/*
 * Host stand-in: NativeSupport's two native entry points, as the game's native library receives them.
 */
package com.ixberel.host;

import com.ixberel.api.NativeSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeSupport.class)
public class ShadowNativeSupport {
	@Implementation
	protected static void CallNative(int id, String jsonArgs) {
		NativeHost.record(id + " " + jsonArgs);
	}

	@Implementation
	protected static void UnregisterNativeCallback(int id) {
		NativeHost.record("release " + id);
	}
}
