/*
 * Robolectric tests for the Kakao v2 path of NativeSupport.NativeKakao and for the Kakao purchase
 * in NativeSupport.NativePayment. They use callback id pairs where the first id gets the success
 * text and the second a failure JSON with a status, errorCode or message. setUp resets NativeHost
 * and the GameAPI send log, loads fixed friend and chat room lists, signs the Session out, clears
 * Pati's shared Kakao instance and starts a GameActivity on the "Kakao" market, so each test calls
 * initKakao itself. Accounts are given to Session.signIn as loose JSON, and sends are checked
 * through the strings GameAPI.sent records. The tests cover login and agreements, logout and
 * unregister, friends and chat rooms, messages and their failures, the block dialog, the story
 * call and the purchase screen.
 */
package com.ixberel.api;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.ixberel.api.NativeSupport.NativeKakao;
import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;
import com.kakao.auth.Session;
import com.kakao.game.GameAPI;
import com.kakao.gameshop.PaymentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kakao v2 (KakaoAPI) as the native side drives it through NativeSupport.NativeKakao. */
@RunWith(RobolectricTestRunner.class)
public class KakaoTest {
	/**
	 * Ryan's agreement has N002 'y' and N003 'n'; the tests expect these to give
	 * PushServiceEnabled "true" and AllowNightPush "false".
	 */
	private static final String RYAN = "{id:7,service_user_id:70,uuid:'u7',nickname:'Ryan',profile_image_url:'http://img/7',"
			+ "properties:{msg_blocked:'false'},agreement:{N002:'y',N003:'n',E001:'y'},access_token:'tok7'}";
	private GameActivity activity;

	@Before
	public void setUp() throws Exception {
		NativeHost.reset();
		GameAPI.sent.clear();
		// The first list holds the app friends and the second the invitable friends. Cy has no
		// service_user_id and allowed_msg false; Bob has id 0, service_user_id 222 and talk_os
		// 'ios'.
		GameAPI.setFriends("[{id:11,service_user_id:111,uuid:'f11',nickname:'Ann'},{id:12,uuid:'f12',nickname:'Cy',allowed_msg:false}]",
				"[{id:0,service_user_id:222,uuid:'f22',nickname:'Bob',talk_os:'ios'}]");
		// Two rooms; Raid has no image_url.
		GameAPI.setChatRooms("[{chat_id:901,title:'Guild',image_url:'http://img/901',member_count:5},{chat_id:902,title:'Raid',member_count:3}]");
		Session.signOut();
		// Cleared so every test starts uninitialised and must call initKakao itself.
		ReflectionHelpers.setStaticField(Pati.class, "_sharedKakaoInstance", null);
		activity = GameActivity.start("Kakao", false).get();
	}

	/**
	 * Waits up to 5000 ms; may return null if no answer came.
	 */
	private static String await(int id) {
		return NativeHost.await(id, 5000);
	}

	private static int status(int id) throws Exception {
		return new JSONObject(await(id)).getInt("status");
	}

	/**
	 * Signs the account in, requires initKakao to succeed, and returns the success JSON of a login
	 * on ids 1 and 2.
	 */
	private static JSONObject loginAs(String account) throws Exception {
		Session.signIn(account);
		assertTrue(NativeKakao.initKakao("kakao-app-key", "naver-key"));
		NativeKakao.login(1, 2);
		return new JSONObject(await(1));
	}

	@Test
	public void loginSavesAgreementAndAnswersBothProfiles() throws Exception {
		JSONObject r = loginAs(RYAN);
		// The login must tell the host that v2 is in use.
		assertTrue(NativeHost.calls.contains("setKakaoV2Flag true"));
		assertEquals("tok7", r.getString("accesstoken"));
		// ktheader is only checked for being non-empty.
		assertTrue(r.getString("ktheader").length() > 0);
		JSONObject u = r.getJSONObject("userinfo");
		assertEquals("Ryan", u.getString("nickname"));
		// user_id comes from service_user_id (70), and user_game_id from id (7).
		assertEquals("70", u.getString("user_id"));
		assertEquals("7", u.getString("user_game_id"));
		assertEquals("u7", u.getString("user_uuid"));
		assertEquals("http://img/7", u.getString("profile_image_url"));
		assertEquals("false", u.getString("msg_blocked"));
		SharedPreferences p = Pati.getInstance().getSharedPreferences();
		assertEquals("true", p.getString("PushServiceEnabled", null));
		assertEquals("false", p.getString("AllowNightPush", null));
		assertTrue(NativeHost.released(2));
	}

	@Test
	public void newUserWithoutKakaoTalkIsSignedUpButHasNoChatRooms() throws Exception {
		JSONObject u = loginAs("{id:8,service_user_id:80,uuid:'u8',nickname:'Neo',agreement:{N002:'n',N003:'y'},"
				+ "signed_up:false,talk_user:false}").getJSONObject("userinfo");
		// With signed_up and talk_user false, nickname and picture come back empty even though Neo
		// has a nickname.
		assertEquals("", u.getString("nickname"));
		assertEquals("", u.getString("profile_image_url"));
		assertEquals("8", u.getString("user_game_id"));
		assertEquals("false", Pati.getInstance().getSharedPreferences().getString("PushServiceEnabled", null));
		NativeKakao.getChatRooms(3, 4);
		// This user has no chat rooms: the request fails with -711.
		assertEquals(-711, status(4));
	}

	@Test
	public void loginFailsWithoutAccountAndRejectsASecondLogin() throws Exception {
		assertTrue(NativeKakao.initKakao("kakao-app-key", "naver-key"));
		// No account is signed in, so login fails with status -711.
		NativeKakao.login(1, 2);
		assertEquals(-711, status(2));
		Session.signIn(RYAN);
		NativeKakao.login(3, 4);
		// Two logins in a row: the second is rejected with -718, while the first, awaited
		// afterwards, answers as Ryan.
		NativeKakao.login(5, 6);
		assertEquals(-718, status(6));
		assertEquals("Ryan", new JSONObject(await(3)).getJSONObject("userinfo").getString("nickname"));
	}

	@Test
	public void logoutAndUnregisterCloseTheSession() throws Exception {
		loginAs(RYAN);
		// Only the next logout fails, with status -500; the logout after it succeeds with an empty
		// text.
		GameAPI.failNextLogout(-500, "server error");
		NativeKakao.logout(13, 14);
		assertEquals(-500, status(14));
		NativeKakao.logout(3, 4);
		assertEquals("", await(3));
		NativeKakao.getFriends(5, 6);
		// With the session closed, getFriends fails with -401.
		assertEquals(-401, status(6));
		// Ryan is still signed in, so this login succeeds; after unregister, getChatRooms also
		// fails with -401.
		NativeKakao.login(7, 8);
		await(7);
		NativeKakao.unregister(9, 10);
		assertEquals("", await(9));
		NativeKakao.getChatRooms(11, 12);
		assertEquals(-401, status(12));
	}

	@Test
	public void getFriendsListsAppFriendsAndInvitableOnes() throws Exception {
		loginAs(RYAN);
		NativeKakao.getFriends(3, 4);
		JSONObject r = new JSONObject(await(3));
		JSONArray app = r.getJSONArray("app_friends_info"), other = r.getJSONArray("friends_info");
		assertEquals(2, app.length());
		assertEquals("Ann", app.getJSONObject(0).getString("nickname"));
		// Cy's allowed_msg false shows up as msg_blocked true.
		assertTrue(app.getJSONObject(1).getBoolean("msg_blocked"));
		assertEquals(1, other.length());
		// Invitable friends report user_id from service_user_id (222) and user_uuid from uuid.
		assertEquals("222", other.getJSONObject(0).getString("user_id"));
		assertEquals("f22", other.getJSONObject(0).getString("user_uuid"));
	}

	@Test
	public void getChatRoomsListsTheRooms() throws Exception {
		loginAs(RYAN);
		NativeKakao.getChatRooms(3, 4);
		JSONArray r = new JSONArray(await(3));
		assertEquals(2, r.length());
		// chat_id comes back as a string under chatId, and member_count as memberCount.
		assertEquals("901", r.getJSONObject(0).getString("chatId"));
		assertEquals("Guild", r.getJSONObject(0).getString("title"));
		assertEquals(3, r.getJSONObject(1).getInt("memberCount"));
	}

	@Test
	public void invitesAndLinkMessagesReachFriends() throws Exception {
		loginAs(RYAN);
		// getFriends runs first because sends look the receiver up among known friends;
		// messagesThatCannotBeSentFail shows the failure without it.
		NativeKakao.getFriends(3, 4);
		await(3);
		NativeKakao.sendInvite("222", "tmpl-invite", "Ryan", "game://open", 5, 6);
		assertEquals("", await(5));
		NativeKakao.sendLinkMessage("11", "tmpl-gift", "{}", 7, 8);
		assertEquals("", await(7));
		NativeKakao.sendInviteWithSupportedOS("222", "tmpl-invite", "OPEN", "Ryan", 9, 10);
		assertEquals("", await(9));
		// Each entry is kind, receiver uuid, template and arguments. The invite to 222 goes to f22
		// with executeurl and sender_nick, the link to 11 goes to f11, and the OS-checked invite
		// carries no arguments.
		assertEquals(Arrays.asList("invite f22 tmpl-invite {executeurl=game://open, sender_nick=Ryan}",
				"game f11 tmpl-gift {}", "invite f22 tmpl-invite {}"), GameAPI.sent);
	}

	@Test
	public void sendMessageWithImageSendsItScaledDown() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 1500x1000 PNG in the cache dir, for checking the size it is sent at.
			Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		loginAs(RYAN);
		NativeKakao.getFriends(3, 4);
		await(3);
		NativeKakao.sendMessageWithImage("11", "look", png.getPath(), "tmpl-img", 5, 6);
		assertEquals("", await(5));
		// Sent at 375x250, a quarter of each side, keeping the 3:2 ratio.
		assertEquals(Arrays.asList("image f11 tmpl-img {} 375x250"), GameAPI.sent);
	}

	@Test
	public void sendMessageToChatRoomSendsTheMeta() throws Exception {
		loginAs(RYAN);
		NativeKakao.getChatRooms(3, 4);
		await(3);
		// The meta JSON keys become the arguments {boss=dragon, level=7}; room 902 is known after
		// getChatRooms.
		NativeKakao.sendMessageToChatRoom("902", "tmpl-raid", "{\"boss\":\"dragon\",\"level\":\"7\"}", 5, 6);
		assertEquals("", await(5));
		// Malformed meta fails with status -500 and sends nothing.
		NativeKakao.sendMessageToChatRoom("901", "tmpl-raid", "{boss:", 7, 8);
		assertEquals(-500, status(8));
		assertEquals(Arrays.asList("chat 902 tmpl-raid {boss=dragon, level=7}"), GameAPI.sent);
	}

	@Test
	public void messagesThatCannotBeSentFail() throws Exception {
		loginAs(RYAN);
		// Before getChatRooms no room is known, so sending to 901 fails with -999.
		NativeKakao.sendMessageToChatRoom("901", "tmpl", "{}", 3, 4);
		assertEquals(-999, status(4));
		// no friend is known before getFriends
		NativeKakao.sendLinkMessage("11", "tmpl", "{}", 17, 18);
		NativeKakao.sendInviteWithSupportedOS("222", "tmpl", "OPEN_ANDROID_ONLY", "Ryan", 19, 20);
		NativeKakao.sendMessageWithImage("11", "look", "/none.png", "tmpl", 21, 22);
		for (int id : new int[] {18, 20, 22})
			assertEquals("wrong receiver id", new JSONObject(await(id)).getString("message"));
		NativeKakao.getFriends(5, 6);
		await(5);
		// 999 is not among the friends: -711.
		NativeKakao.sendLinkMessage("999", "tmpl", "{}", 7, 8);
		assertEquals(-711, status(8));
		// Cy (12) has allowed_msg false: -530.
		NativeKakao.sendLinkMessage("12", "tmpl", "{}", 9, 10);
		assertEquals(-530, status(10));
		// Bob's entry has talk_os 'ios', and an OPEN_ANDROID_ONLY invite to him fails with "not
		// supported os".
		NativeKakao.sendInviteWithSupportedOS("222", "tmpl", "OPEN_ANDROID_ONLY", "Ryan", 11, 12);
		assertEquals("not supported os", new JSONObject(await(12)).getString("message"));
		// Bob is only invitable, not an app friend, so an image message to him fails with "not
		// registered user".
		NativeKakao.sendMessageWithImage("222", "look", "/none.png", "tmpl", 13, 14);
		assertEquals("not registered user", new JSONObject(await(14)).getString("message"));
		// An empty image path to Ann fails with "wrong image"; across all of these failures
		// nothing was sent.
		NativeKakao.sendMessageWithImage("11", "look", "", "tmpl", 15, 16);
		assertEquals("wrong image", new JSONObject(await(16)).getString("message"));
		assertTrue(GameAPI.sent.isEmpty());
	}

	@Test
	public void messageBlockDialogAnswersAcceptOrCancel() throws Exception {
		loginAs(RYAN);
		// Acceptance applies to one dialog only: the first answers with an empty success, the
		// second fails with -777.
		GameAPI.acceptNextDialog();
		NativeKakao.showKakaoMessageBlockDialog(3, 4);
		assertEquals("", await(3));
		NativeKakao.showKakaoMessageBlockDialog(5, 6);
		assertEquals(-777, status(6));
	}

	@Test
	public void storyIsNotInThisSdkAndNothingWorksBeforeInit() throws Exception {
		// Before initKakao each answer is already there for textFor, with errorCode -700. After
		// init, postKakaoStory still fails with -999.
		NativeKakao.login(1, 2);
		NativeKakao.getChatRooms(3, 4);
		NativeKakao.postKakaoStory("/shot.png", "hi", 5, 6);
		for (int id : new int[] {2, 4, 6})
			assertEquals(-700, new JSONObject(NativeHost.textFor(id)).getInt("errorCode"));
		assertTrue(NativeKakao.initKakao("kakao-app-key", "naver-key"));
		NativeKakao.postKakaoStory("/shot.png", "hi", 7, 8);
		assertEquals(-999, new JSONObject(NativeHost.textFor(8)).getInt("errorCode"));
	}

	@Test
	public void purchaseOpensTheGameShopOrFailsToStart() throws Exception {
		assertTrue(NativeKakao.initKakao("kakao-app-key", "naver-key"));
		// 20 receives the purchase result; 21 is the purchase call's own id.
		NativeSupport.NativePayment.setPurchaseResultCallback(20);
		NativeSupport.NativePayment.purchaseCashProduct("gem10", "sn-1", 21);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The game shop opens with request code 2001 and carries the payment serial as paymentSN.
		assertEquals(2001, started.requestCode);
		assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("sn-1", started.intent.getStringExtra("paymentSN"));

		Application app = RuntimeEnvironment.getApplication();
		// Removing PaymentActivity and turning on activity checks makes the next start fail. It
		// answers on 22 with errorCode "-999" as a string.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, PaymentActivity.class));
		shadowOf(app).checkActivities(true);
		NativeSupport.NativePayment.purchaseCashProduct("gem10", "sn-2", 22);
		assertEquals("-999", new JSONObject(NativeHost.textFor(22)).getString("errorCode"));
	}
}
