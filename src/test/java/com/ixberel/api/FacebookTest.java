/*
 * Robolectric tests that drive NativeSupport.NativeFacebook the way the native side does, passing
 * a pair of callback ids where the first gets the success text and the second the failure text.
 * Each test resets NativeHost, signs out of LoginManager, starts a GameActivity on the "GOOG"
 * market and initialises Facebook through Pati. Screens the code starts for a result are ended by
 * endScreen, which feeds a result code back through the activity. Answers are then read with
 * NativeHost.await or textFor, and NativeHost.released checks each id. The tests cover login,
 * logout, unregister, permissions, friends, the request and feed dialogs, and calls made before
 * initialisation.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Facebook from NativeSupport.NativeFacebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Declined-permission list for logins where nothing is declined.
	 */
	private static final List<String> NONE = Collections.emptyList();
	/**
	 * Kept as the controller, not just the activity, so tearDown can run it through pause, stop
	 * and destroy.
	 */
	private ActivityController<GameActivity> game;

	@Before
	public void setUp() {
		// Reset before every test because each test reuses small callback ids starting at 1.
		NativeHost.reset();
		LoginManager.signOut();
		game = GameActivity.start("GOOG", false);
		// Initialisation must succeed here; notInitialisedAnswersMinus700 clears the shared
		// instance afterwards to get the opposite state.
		assertTrue(Pati.getInstance().initFacebook(null));
	}

	@After
	public void tearDown() {
		game.pause().stop().destroy();
	}

	/** The Facebook screen the code started ends with resultCode, back through the game's onActivityResult. */
	private Intent endScreen(int resultCode) {
		// The main looper is idled first so UI-thread work, such as starting the screen, has run
		// before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult screen = shadowOf(game.get()).getNextStartedActivityForResult();
		assertNotNull("no screen started", screen);
		// The result comes back with no data intent. The outcome then rests on resultCode and on
		// what the Facebook classes were set up with beforehand (signIn, acceptNextDialog,
		// failNextDialog).
		shadowOf(game.get()).receiveResult(screen.intent, resultCode, null);
		// The started intent is returned so callers can check the extras the code put on the
		// screen.
		return screen.intent;
	}

	private static String text(int id) {
		// Waits up to 5000 ms because some answers arrive off the calling thread; null means
		// nothing came in time.
		String text = NativeHost.await(id, 5000);
		assertNotNull("no answer for " + id, text);
		return text;
	}

	private JSONObject login(String id, String name, List<String> granted, List<String> declined, int cb) throws Exception {
		LoginManager.signIn(id, name, "https://fb.example/" + name, "tok-" + id, granted, declined);
		NativeSupport.NativeFacebook.login(cb, cb + 1);
		assertEquals(asList("public_profile", "user_friends"), endScreen(Activity.RESULT_OK).getStringArrayListExtra("permissions"));
		// Login always asks for public_profile and user_friends, whatever the granted list holds.
		// A good login answers on cb only, leaves cb+1 empty and releases both ids.
		JSONObject user = new JSONObject(text(cb));
		assertTrue(NativeHost.released(cb) && NativeHost.released(cb + 1));
		assertNull(NativeHost.textFor(cb + 1));
		return user;
	}

	@Test
	public void loginLogoutUnregisterWithTwoUsers() throws Exception {
		JSONObject ann = login("fb-1", "Ann", asList("public_profile", "user_friends"), NONE, 1);
		assertEquals("fb-1", ann.getString("fbid"));
		assertEquals("Ann", ann.getString("fbname"));
		assertEquals("https://fb.example/Ann", ann.getString("fbpic"));
		assertEquals("tok-fb-1", ann.getString("fbaccess"));

		// After logout, getFriends fails on its second id with code 190 and "no valid access
		// token".
		NativeSupport.NativeFacebook.logout();
		NativeSupport.NativeFacebook.getFriends(3, 4);
		assertEquals("190, no valid access token", text(4));

		// A second user granting only public_profile still logs in and gets its own token.
		assertEquals("tok-fb-2", login("fb-2", "Bob", asList("public_profile"), NONE, 5).getString("fbaccess"));
		NativeSupport.NativeFacebook.unregister();
		// Work posted by unregister is run before getFriends checks the session.
		shadowOf(Looper.getMainLooper()).idle();
		NativeSupport.NativeFacebook.getFriends(7, 8);
		assertEquals("190, no valid access token", text(8));
	}

	@Test
	public void permissionsGrantedDeclinedAndReAskFailsWith714() throws Exception {
		// user_friends is declined here, so isGrantedPermission reports it false while email is
		// true.
		login("fb-1", "Ann", asList("public_profile", "email"), asList("user_friends"), 1);
		assertTrue(NativeSupport.NativeFacebook.isGrantedPermission("email"));
		assertFalse(NativeSupport.NativeFacebook.isGrantedPermission("user_friends"));

		NativeSupport.NativeFacebook.getPermissions(3, 4);
		// The permission list gives the granted ones first, then the declined ones, each with its
		// status.
		assertEquals("[{\"permission\":\"public_profile\",\"status\":\"granted\"},{\"permission\":\"email\",\"status\":\"granted\"},"
				+ "{\"permission\":\"user_friends\",\"status\":\"declined\"}]", text(3));

		// Re-asking the declined permission fails with errorCode -714 on id 6, and both ids are
		// still released.
		NativeSupport.NativeFacebook.reAskForDeclinedPermission("user_friends", 5, 6);
		assertEquals(-714, new JSONObject(text(6)).getInt("errorCode"));
		assertTrue(NativeHost.released(5) && NativeHost.released(6));
	}

	@Test
	public void friendsWhoUseTheAppThenOneWithoutPictureFailsOnce() throws Exception {
		login("fb-1", "Ann", asList("public_profile", "user_friends"), NONE, 1);
		// Friends are given as id, name and picture triples. Both have pictures, so both land in
		// app_fids and in app_finfos keyed by id, and nonapp_finfos stays empty.
		GraphRequest.setFriends("11", "Cy", "https://img.example/cy.jpg", "12", "Di", "https://img.example/di.jpg");
		NativeSupport.NativeFacebook.getFriends(3, 4);
		JSONObject friends = new JSONObject(text(3));
		assertEquals("[\"11\",\"12\"]", friends.getJSONArray("app_fids").toString());
		JSONObject di = friends.getJSONObject("app_finfos").getJSONObject("12");
		assertEquals("Di", di.getString("fbname"));
		assertEquals("https://img.example/di.jpg", di.getString("fbpic"));
		assertEquals(0, friends.getJSONObject("nonapp_finfos").length());
		assertTrue(NativeHost.released(3) && NativeHost.released(4));

		// Ed's picture is null, so the whole call fails with a text starting "-999, " on id 6 and
		// gives nothing on 5.
		GraphRequest.setFriends("11", "Cy", "https://img.example/cy.jpg", "13", "Ed", null);
		NativeSupport.NativeFacebook.getFriends(5, 6);
		assertTrue(text(6).startsWith("-999, "));
		assertNull(NativeHost.textFor(5));
	}

	@Test
	public void requestDialogAcceptedGivesRequestId() throws Exception {
		login("fb-1", "Ann", asList("public_profile", "user_friends"), NONE, 1);
		// The next request dialog succeeds with request id "req-7", which comes back as the
		// success text.
		GameRequestDialog.acceptNextDialog("req-7");
		// The message comes from the JSON params and the title from the third argument; the shown
		// screen must carry action_type TURN.
		NativeSupport.NativeFacebook.requestWithRequestDialog("{\"message\":\"Send me a life\"}", "", "Lives", 3, 4);
		Intent shown = endScreen(Activity.RESULT_OK);
		assertEquals("Send me a life", shown.getStringExtra("message"));
		assertEquals("Lives", shown.getStringExtra("title"));
		assertEquals("TURN", shown.getStringExtra("action_type"));
		assertEquals("req-7", text(3));
		assertTrue(NativeHost.released(3) && NativeHost.released(4));
	}

	@Test
	public void feedDialogAcceptedGivesPostId() throws Exception {
		login("fb-1", "Ann", asList("public_profile", "user_friends"), NONE, 1);
		// The params title, desc and link become the title, description and link extras. With no
		// picture in the JSON, the picture extra is absent.
		ShareDialog.acceptNextDialog("post-9");
		NativeSupport.NativeFacebook.feedWithFeedDialog("{\"title\":\"Won\",\"desc\":\"Level 3\",\"link\":\"https://game.example/\"}", 3, 4);
		Intent shown = endScreen(Activity.RESULT_OK);
		assertEquals("Won", shown.getStringExtra("title"));
		assertEquals("Level 3", shown.getStringExtra("description"));
		assertEquals("https://game.example/", shown.getStringExtra("link"));
		assertFalse(shown.hasExtra("picture"));
		assertEquals("post-9", text(3));
		assertTrue(NativeHost.released(3) && NativeHost.released(4));
	}

	@Test
	public void signedOutLoginAndDialogsCanceledFailedOrBadJson() throws Exception {
		// With no user signed in, a login screen ending with RESULT_OK still answers as a cancel:
		// errorCode -999 and "user canceled" on id 2.
		NativeSupport.NativeFacebook.login(1, 2);
		endScreen(Activity.RESULT_OK);
		JSONObject canceled = new JSONObject(text(2));
		assertEquals(-999, canceled.getInt("errorCode"));
		assertEquals("user canceled", canceled.getString("errorMsg"));
		assertNull(NativeHost.textFor(1));

		// Params that are not JSON still open the request dialog; with no accepted request it ends
		// as "user canceled request".
		NativeSupport.NativeFacebook.requestWithRequestDialog("not json", "m", "t", 3, 4);
		endScreen(Activity.RESULT_OK);
		assertEquals("user canceled request", text(4));

		// A failed feed dialog answers "error sending request", not the reason it was given.
		ShareDialog.failNextDialog("network down");
		NativeSupport.NativeFacebook.feedWithFeedDialog("{}", 5, 6);
		endScreen(Activity.RESULT_OK);
		assertEquals("error sending request", text(6));

		// Truncated JSON fails before any screen starts: "Invalid json params" on 8, both ids
		// released, and no started activity is left.
		NativeSupport.NativeFacebook.feedWithFeedDialog("{\"title\":", 7, 8);
		assertEquals("Invalid json params", text(8));
		assertTrue(NativeHost.released(7) && NativeHost.released(8));
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
	}

	@Test
	public void notInitialisedAnswersMinus700() throws Exception {
		// Clearing the shared Facebook instance puts every call below into the uninitialised
		// state.
		ReflectionHelpers.setStaticField(Pati.class, "_sharedFacebookInstance", null);
		assertFalse(NativeSupport.NativeFacebook.isGrantedPermission("public_profile"));
		NativeSupport.NativeFacebook.login(1, 2);
		NativeSupport.NativeFacebook.getPermissions(3, 4);
		NativeSupport.NativeFacebook.reAskForDeclinedPermission("email", 5, 6);
		NativeSupport.NativeFacebook.getFriends(7, 8);
		NativeSupport.NativeFacebook.requestWithRequestDialog("{}", "m", "t", 9, 10);
		NativeSupport.NativeFacebook.feedWithFeedDialog("{}", 11, 12);
		// Ids 2, 4, …, 12 are the failure ids of the six calls. Each must get errorCode -700, and
		// both ids of its pair must be released.
		for (int id = 2; id <= 12; id += 2) {
			assertEquals(-700, new JSONObject(text(id)).getInt("errorCode"));
			assertTrue(NativeHost.released(id - 1) && NativeHost.released(id));
		}
	}
}
