/*
 * Robolectric tests for login, logout and unregister on NativeSupport.NativeGooglePlus, driven
 * with callback id pairs. The first id gets the success JSON and the second gets a failure JSON
 * carrying a code. Each test resets NativeHost, signs out of Plus and starts a GameActivity on the
 * "GOOG" market; most then grant GET_ACCOUNTS and initialise through Pati. The sign-in screen and
 * the runtime permission dialog are answered by feeding results back into the activity. The tests
 * cover two users, a login while the client connects, a canceled then accepted sign-in screen, the
 * permission request with code 102, and the uninitialised case.
 */
package com.ixberel.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.plus.Plus;
import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Google+ login/logout/unregister from NativeSupport.NativeGooglePlus. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {
	/**
	 * The one permission the login asks for; used both to grant it and to build the dialog answer.
	 */
	private static final String[] ACCOUNTS = { Manifest.permission.GET_ACCOUNTS };
	private GameActivity act;

	@Before
	public void setUp() {
		NativeHost.reset();
		Plus.signOut();
		act = GameActivity.start("GOOG", false).get();
	}

	/**
	 * Granting before init means login does not ask for the permission;
	 * accountsPermissionAskedWith102ThenDeniedOrGranted skips this to see the request.
	 */
	private void initWithPermission() {
		shadowOf(act.getApplication()).grantPermissions(ACCOUNTS);
		assertTrue(Pati.getInstance().initGooglePlus());
	}

	/** Ends the permission dialog the way the system does, through the Activity's result dispatch. */
	private void answerPermissionDialog(int result) {
		// Extras in the form the system puts on a permission result, with names and results in
		// matching order.
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ACCOUNTS)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
		// Dispatched with the "@android:requestPermissions:" who and request code 102, so the
		// activity's permission-result handling runs as it would after the real dialog.
		shadowOf(act).internalCallDispatchActivityResult("@android:requestPermissions:", 102, Activity.RESULT_OK, data);
	}

	/**
	 * Waits up to 5000 ms, fails the test if no answer came, and parses the answer as JSON.
	 */
	private static JSONObject answer(int id) throws Exception {
		String text = NativeHost.await(id, 5000);
		assertNotNull("no answer for " + id, text);
		return new JSONObject(text);
	}

	@Test
	public void loginLogoutUnregisterWithTwoUsers() throws Exception {
		initWithPermission();
		Plus.signIn("ann@example.com", "1001", "Ann", "https://plus.example/ann");
		NativeSupport.NativeGooglePlus.login(1, 2);
		JSONObject ann = answer(1);
		assertEquals("1001", ann.getString("id"));
		assertEquals("Ann", ann.getString("accountName"));
		assertEquals("https://plus.example/ann", ann.getString("profile_url"));
		// Only checks that the token contains the account email, not its exact value.
		assertTrue(ann.getString("token").contains("ann@example.com"));
		assertTrue(NativeHost.released(1) && NativeHost.released(2));

		NativeSupport.NativeGooglePlus.logout(3, 4);
		// Logout's "{}" is already there when read with textFor, without waiting.
		assertEquals("{}", NativeHost.textFor(3));

		// the logout cleared Ann's token: her next login gets a new one
		Plus.signIn("ann@example.com", "1001", "Ann", "https://plus.example/ann");
		NativeSupport.NativeGooglePlus.login(13, 14);
		assertNotEquals(ann.getString("token"), answer(13).getString("token"));
		NativeSupport.NativeGooglePlus.logout(15, 16);

		Plus.signIn("bob@example.com", "1002", "Bob", "https://plus.example/bob");
		NativeSupport.NativeGooglePlus.login(5, 6);
		JSONObject bob = answer(5);
		assertEquals("1002", bob.getString("id"));
		assertTrue(bob.getString("token").contains("bob@example.com"));

		NativeSupport.NativeGooglePlus.unregister(7, 8);
		// Unregister also answers "{}" on its success id, waited for up to 5000 ms.
		assertEquals("{}", NativeHost.await(7, 5000));

		// Signed out now: PATI-3 for logout and unregister.
		NativeSupport.NativeGooglePlus.logout(9, 10);
		NativeSupport.NativeGooglePlus.unregister(11, 12);
		assertEquals("PATI-3", answer(10).getString("code"));
		assertEquals("PATI-3", answer(12).getString("code"));
	}

	@Test
	public void loginWhileConnectingAnswersOnTheUiThread() throws Exception {
		initWithPermission();
		Plus.signIn("ann@example.com", "1001", "Ann", "https://plus.example/ann");
		// The client is connected before Login so the call is made while a connection is under
		// way.
		Pati.getInstance().getGoogleApiClient().connect();
		final List<Boolean> onUiThread = new CopyOnWriteArrayList<Boolean>();
		// Called on Pati's Google+ instance directly with a callback, so the test can record which
		// thread the success runs on.
		Pati.getGooglePlusInstance().Login(new Callback.GooglePlusCallback() {
			public void onGooglePlusCallbackSuccess(String json) {
				onUiThread.add(Looper.myLooper() == Looper.getMainLooper());
			}

			public void onGooglePlusCallbackFailure(String json) {
				fail(json);
			}
		});
		// Idles the main looper and sleeps 10 ms per round, for up to 500 rounds (about 5
		// seconds), until the callback has run.
		for (int i = 0; i < 500 && onUiThread.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Exactly one success, and it ran on the main looper.
		assertEquals(Arrays.asList(true), onUiThread);
	}

	@Test
	public void signInScreenCanceledThenAccepted() throws Exception {
		initWithPermission();
		// No Plus account is signed in, so login starts a sign-in screen, which is read after
		// idling the looper.
		NativeSupport.NativeGooglePlus.login(1, 2);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult screen = shadowOf(act).getNextStartedActivityForResult();
		assertNotNull("no sign-in screen", screen);

		// While that login is pending, a second login and a logout get PATI-2.
		NativeSupport.NativeGooglePlus.login(3, 4);
		NativeSupport.NativeGooglePlus.logout(5, 6);
		assertEquals("PATI-2", answer(4).getString("code"));
		assertEquals("PATI-2", answer(6).getString("code"));
		// The first login stays unanswered while its screen is open.
		assertNull(NativeHost.textFor(2));

		// Canceling the screen fails the first login with PATI-4 and gives no success.
		shadowOf(act).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals("PATI-4", answer(2).getString("code"));
		assertNull(NativeHost.textFor(1));

		NativeSupport.NativeGooglePlus.login(7, 8);
		shadowOf(Looper.getMainLooper()).idle();
		screen = shadowOf(act).getNextStartedActivityForResult();
		// Signing Cy in before the screen returns RESULT_OK lets this login succeed with Cy's id.
		Plus.signIn("cy@example.com", "1003", "Cy", "https://plus.example/cy");
		shadowOf(act).receiveResult(screen.intent, Activity.RESULT_OK, null);
		assertEquals("1003", answer(7).getString("id"));
	}

	@Test
	public void accountsPermissionAskedWith102ThenDeniedOrGranted() throws Exception {
		// Initialised without granting GET_ACCOUNTS, so login has to request it.
		assertTrue(Pati.getInstance().initGooglePlus());
		Plus.signIn("ann@example.com", "1001", "Ann", "https://plus.example/ann");
		NativeSupport.NativeGooglePlus.login(1, 2);
		ShadowActivity.PermissionsRequest ask = shadowOf(act).getLastRequestedPermission();
		assertEquals(102, ask.requestCode);
		assertArrayEquals(ACCOUNTS, ask.requestedPermissions);
		// Even after the looper runs, the login waits for the permission answer, so neither id has
		// text yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(NativeHost.textFor(1));
		assertNull(NativeHost.textFor(2));

		// A denied permission fails the login with PATI-9.
		answerPermissionDialog(PERMISSION_DENIED);
		assertEquals("PATI-9", answer(2).getString("code"));

		NativeSupport.NativeGooglePlus.login(3, 4);
		// The next login makes a new request. Granting in the application before answering lets it
		// succeed as Ann.
		assertNotSame(ask, shadowOf(act).getLastRequestedPermission());
		shadowOf(act.getApplication()).grantPermissions(ACCOUNTS);
		answerPermissionDialog(PERMISSION_GRANTED);
		assertEquals("1001", answer(3).getString("id"));
	}

	@Test
	public void notInitialisedAnswersMinus700() throws Exception {
		// Clearing the shared Google+ instance makes each call below answer errorCode -700 on its
		// failure id, with both ids released.
		ReflectionHelpers.setStaticField(Pati.class, "_sharedGooglePlusInstance", null);
		NativeSupport.NativeGooglePlus.login(1, 2);
		NativeSupport.NativeGooglePlus.logout(3, 4);
		NativeSupport.NativeGooglePlus.unregister(5, 6);
		for (int id = 2; id <= 6; id += 2) {
			assertEquals(-700, answer(id).getInt("errorCode"));
			assertTrue(NativeHost.released(id - 1) && NativeHost.released(id));
		}
	}
}
