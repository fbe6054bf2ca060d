/*
 * Host stand-in: the game's native (C++) library. Robolectric shadows of NativeSupport's and
 * Pati's native methods (listed in robolectric.properties) record every call here, in order.
 * The values the native side would answer with are plain fields a run may set.
 */
package com.ixberel.host;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class NativeHost {
	/** "id text" for CallNative, "release id" for UnregisterNativeCallback, "name arg" for Pati's natives. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static int gameId = 1;
	public static int userId = 0;
	public static String adid = "";
	public static int authType = -1;
	public static String launchInfo = "";
	/** Prints each call as it arrives (the example sets it). */
	public static boolean echo = false;

	public static void reset() {
		calls.clear();
		gameId = 1;
		userId = 0;
		adid = "";
		authType = -1;
		launchInfo = "";
	}

	static void record(String line) {
		calls.add(line);
		if (echo)
			System.out.println("native <- " + line);
	}

	/** The last text native received for the callback id, or null. */
	public static String textFor(int id) {
		synchronized (calls) {
			for (int i = calls.size() - 1; i >= 0; i--)
				if (calls.get(i).startsWith(id + " "))
					return calls.get(i).substring(String.valueOf(id).length() + 1);
		}
		return null;
	}

	public static boolean released(int id) {
		return calls.contains("release " + id);
	}

	/** Waits up to ms for a text for id, running the main looper meanwhile when on the main thread. */
	public static String await(int id, long ms) {
		long end = System.currentTimeMillis() + ms;
		String text;
		while ((text = textFor(id)) == null && System.currentTimeMillis() < end) {
			if (Looper.myLooper() == Looper.getMainLooper())
				shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		return text;
	}
}
