/*
 * Exercises the SDK's device-side jobs under Robolectric, with the GameActivity host started on
 * market GOOG before each test. Native answers are read from NativeHost's record. Work posted to
 * the UI thread runs only when idle() drains the main looper, so assertions after idle() see its
 * effects. The tests cover lifecycle forwarding to billing, Google+ and Facebook; promo and
 * Firebase push; install referrer storage and forwarding; staged native preferences; browser
 * intents; toasts; and runAsync answers.
 */
package com.ixberel.api;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.plus.Plus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;
import com.ixberel.host.PlayStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.ixberel.api.NativeSupport.NativeSharedPreferences.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs that run on the device itself: lifecycle, push, referrer, preferences, browser, toast, runAsync. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	private Application app;
	private ActivityController<GameActivity> game;

	@Before
	public void setUp() {
		// Clears recorded calls and the Firebase token, so each test starts with no earlier
		// answers and no push token.
		NativeHost.reset();
		FirebaseInstanceId.getInstance().setToken(null);
		app = RuntimeEnvironment.getApplication();
		PlayStore.install();
		game = GameActivity.start("GOOG", false);
	}

	private static void idle() {
		// Runs everything posted to the main looper, such as broadcasts and runOnUiThread work,
		// before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void promo(String text) {
		// Each promo push is a broadcast that reaches native only after idle().
		app.sendBroadcast(new Intent("PatiPromoPushArrived").putExtra("PatiPromoPush", text));
		idle();
	}

	@Test
	public void lifecycleReachesInitialisedParts() throws Exception {
		NativeSupport.NativePayment.setPurchaseResultCallback(41);
		promo("{\"before\":\"destroy\"}");
		// The store's purchase screen closing without data reaches the Play billing part.
		shadowOf(game.get()).callOnActivityResult(60001, Activity.RESULT_CANCELED, null);
		assertEquals("-709", new JSONObject(NativeHost.textFor(41)).getJSONObject("result").getString("code"));

		// Stopping disconnects Google+ and stops Facebook's profile tracking until the game resumes.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		assertTrue(Pati.getInstance().initGooglePlus());
		assertTrue(Pati.getInstance().initFacebook(null));
		Plus.signIn("ann@example.com", "1001", "Ann", "https://plus.example/ann");
		NativeSupport.NativeGooglePlus.login(43, 44);
		assertNotNull(NativeHost.await(43, 5000));
		LoginManager.signIn("fb-1", "Ann", "https://fb.example/Ann", "tok-fb-1", Arrays.asList("public_profile"), new ArrayList<String>());
		NativeSupport.NativeFacebook.login(45, 46);
		idle();
		// After stop the Google API client is disconnected. A Facebook result delivered while
		// stopped gives no answer to 45.
		game.pause().stop();
		assertFalse(Pati.getInstance().getGoogleApiClient().isConnected());
		shadowOf(game.get()).callOnActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, null);
		idle();
		assertNull(NativeHost.textFor(45));
		// Once the game resumes, the profile change completes the pending Facebook login with the
		// fbid.
		game.restart().resume();
		Profile.setCurrentProfile(new Profile("fb-1", "Ann", Uri.parse("https://fb.example/Ann")));
		assertEquals("fb-1", new JSONObject(NativeHost.await(45, 5000)).getString("fbid"));

		// Destroying leaves one unbound service connection and unregisters the promo receiver, so
		// the push sent afterwards is not recorded.
		game.saveInstanceState(new Bundle()).pause().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		promo("{\"after\":\"destroy\"}");
		assertTrue(NativeHost.calls.contains("onPushArrived {\"before\":\"destroy\"}"));
		assertFalse(NativeHost.calls.toString().contains("after"));
	}

	@Test
	public void promoPushBroadcastReachesNative() {
		promo("{\"promo\":\"gold\"}");
		promo("{\"promo\":\"gems\"}");
		// Both pushes arrive in send order, and nothing else is recorded.
		assertEquals(Arrays.asList("onPushArrived {\"promo\":\"gold\"}", "onPushArrived {\"promo\":\"gems\"}"), NativeHost.calls);
	}

	private static RemoteMessage message(String title, String content) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("title", title);
		data.put("content", content);
		// Builds a data-only message with the title and content keys that the service reads.
		return new RemoteMessage(data);
	}

	@Test
	public void pushMessagePostsNotificationOpeningGame() {
		// the game's launcher icon is adaptive (no bitmap) and it has no noti_bar_icon drawable
		app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.BLUE));
		FireBaseMessagingService service = Robolectric.setupService(FireBaseMessagingService.class);
		service.onMessageReceived(message("Event", "Double gold today"));
		service.onMessageReceived(message("Sale", "Half price gems"));

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, posted.size());
		Map<String, String> texts = new HashMap<String, String>();
		for (Notification n : posted) {
			// Each posted notification must use channel pati_id003, the app's icon resource as
			// small icon, and an immutable intent that opens GameActivity.
			assertEquals("pati_id003", n.getChannelId());
			assertEquals(android.R.drawable.sym_def_app_icon, n.getSmallIcon().getResId());
			texts.put(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT));
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
			assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
		}
		assertEquals("Double gold today", texts.get("Event"));
		assertEquals("Half price gems", texts.get("Sale"));
		// Each received message also makes exactly one addPushToken call to native.
		assertEquals(Arrays.asList("addPushToken", "addPushToken"), NativeHost.calls);
	}

	@Test
	public void pushTokenIsFirebaseToken() {
		assertNull(Pati.getInstance().getPushToken());
		// With no token, Pati answers null while NativeSupport answers an empty string.
		assertEquals("", NativeSupport.getPushToken());
		FirebaseInstanceId.getInstance().setToken("fcm-token-7");
		assertEquals("fcm-token-7", Pati.getInstance().getPushToken());
		assertEquals("fcm-token-7", NativeSupport.getPushToken());
	}

	public static class Forward extends BroadcastReceiver {
		/**
		 * Shared by Forward and ForwardToo, recording "<simple class name> <referrer>" per
		 * delivery. It is static and is not cleared between tests.
		 */
		static final List<String> got = new ArrayList<String>();

		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(getClass().getSimpleName() + " " + intent.getStringExtra("referrer"));
		}
	}

	/**
	 * Inherits onReceive, so getSimpleName yields ForwardToo in its entries.
	 */
	public static class ForwardToo extends Forward {
	}

	public static class Broken extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Throws to show that a failing receiver does not stop delivery to the others.
			throw new IllegalStateException("broken receiver");
		}
	}

	@Test
	public void installReferrerIsStoredAndForwarded() {
		ActivityInfo info = new ActivityInfo();
		info.packageName = app.getPackageName();
		info.name = InstallTrackingReceiver.class.getName();
		info.metaData = new Bundle();
		// Receivers are named in the tracking receiver's meta-data under keys a, b and c. The
		// expected list shows the two working ones called in that order after Broken fails.
		info.metaData.putString("a", Broken.class.getName());
		info.metaData.putString("b", Forward.class.getName());
		info.metaData.putString("c", ForwardToo.class.getName());
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);

		String referrer = "utm_source=ads&utm_campaign=spring";
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		idle();
		// The referrer is kept under Referrer in PatiPublishSDKPref.
		assertEquals(referrer, app.getSharedPreferences("PatiPublishSDKPref", Context.MODE_PRIVATE).getString("Referrer", null));
		assertEquals(Arrays.asList("Forward " + referrer, "ForwardToo " + referrer), Forward.got);
	}

	@Test
	public void nativePreferencesKeepEditsUntilSave() {
		set("KakaoAccessToken", "access-1");
		set("KakaoRefreshToken", "refresh-1");
		set("Nick", "hero");
		// set only stages edits, so neither contain nor Pati's Kakao token sees them before save.
		assertFalse(contain("Nick"));
		assertEquals("", Pati.getInstance().getKakaoAccessToken());
		assertTrue(save());
		assertEquals("hero", get("Nick", "none"));
		assertEquals("access-1", Pati.getInstance().getKakaoAccessToken());
		assertEquals("refresh-1", Pati.getInstance().getKakaoRefreshToken());

		remove("Nick");
		// remove is staged too, so the key still exists until save.
		assertTrue(contain("Nick"));
		assertTrue(save());
		assertFalse(contain("Nick"));
		assertEquals("none", get("Nick", "none"));
		// save returns false when nothing is staged.
		assertFalse(save());

		// A game that forgets load(): contain answers false instead of failing.
		Pati.createInstance(game.get());
		assertFalse(contain("KakaoAccessToken"));
	}

	@Test
	public void openWebBrowserStartsView() {
		NativeSupport.openWebBrowser("https://example.com/event?id=7");
		NativeSupport.openWebBrowser("market://details?id=com.example.game");
		// Most recent first.
		for (String url : new String[] { "market://details?id=com.example.game", "https://example.com/event?id=7" }) {
			Intent view = shadowOf(game.get()).getNextStartedActivity();
			// Each URL, web or market, is started as ACTION_VIEW with the URL as its data.
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(url), view.getData());
		}
	}

	@Test
	public void toastIsShownOnUiThread() throws Exception {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				NativeSupport.showToastMessage("Saved!");
			}
		});
		worker.start();
		worker.join();
		// The toast is posted to the main looper, so nothing shows until idle() runs it.
		assertNull(ShadowToast.getLatestToast());
		idle();
		assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void runAsyncAnswersOnceThenReleases() throws Exception {
		NativeSupport.runAsync(71);
		NativeSupport.runAsync(72);
		for (int id = 71; id <= 72; id++) {
			// await waits up to 5000 ms for the answer to this id.
			assertEquals("{}", NativeHost.await(id, 5000));
			for (int i = 0; i < 500 && !NativeHost.released(id); i++)
				Thread.sleep(10);
			List<String> calls = new ArrayList<String>(NativeHost.calls);
			// Equal first and last index means the id was answered exactly once, and the next
			// check requires that answer to come before its release.
			assertEquals(calls.indexOf(id + " {}"), calls.lastIndexOf(id + " {}"));
			assertTrue(calls.indexOf(id + " {}") < calls.indexOf("release " + id));
		}
	}
}
