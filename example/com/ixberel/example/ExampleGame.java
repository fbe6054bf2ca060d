package com.ixberel.example;

import com.ixberel.api.NativeSupport;
import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a game on market GOOG starts the SDK from its Activity (GameActivity), then its
 * native side makes a few calls. Prints initSDK's result and each callback native receives.
 * Run: mvn -q -B test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	@Test
	public void play() {
		// Set before start, so callbacks that arrive while initSDK runs are printed as well.
		NativeHost.echo = true;
		GameActivity.start("GOOG", false);
		System.out.println("initSDK: " + GameActivity.initResult);

		NativeSupport.NativeSharedPreferences.set("PlayerName", "Mina");
		NativeSupport.NativeSharedPreferences.set("BestScore", "4200");
		// The two values are only pending edits until save; the reads below come after it.
		NativeSupport.NativeSharedPreferences.save();
		System.out.println("PlayerName: " + NativeSupport.NativeSharedPreferences.get("PlayerName", ""));
		System.out.println("BestScore: " + NativeSupport.NativeSharedPreferences.get("BestScore", "0"));

		// The two numbers are native callback ids, as in the other NativeSupport calls.
		NativeSupport.NativeKakao.login(1, 2);
	}
}
