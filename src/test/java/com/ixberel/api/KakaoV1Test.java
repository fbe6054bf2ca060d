/*
 * Robolectric tests for the Kakao v1 path: NativeSupport.NativeKakao after initKakao_v1 on the
 * "Kakao" market, plus the NativePayment calls this SDK version refuses. Calls take id pairs
 * starting on an odd id; the odd id gets the success text and the even one the failure. setUp
 * resets NativeHost, signs Kakao out, starts the GameActivity and initialises v1, and the login
 * helper signs a user id and nickname in before logging in. Tokens are read through Pati and
 * through the NativeSharedPreferences keys KakaoAccessToken and KakaoRefreshToken, so a later
 * initKakao_v1 and login can meet stored values. The tests cover tokens, logout and unregister,
 * friends, link and tag messages, the story activity, bad JSON, refused calls and the
 * uninitialised case.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;
import com.kakao.api.Kakao;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Kakao v1: NativeSupport.NativeKakao after initKakao_v1 on the "Kakao" market. */
@RunWith(RobolectricTestRunner.class)
public class KakaoV1Test {
	/**
	 * Empty activity that the story test names in the application meta-data, so a real class can
	 * be started.
	 */
	public static class StoryActivity extends Activity {
	}

	/**
	 * The game activity, also used for its cache dir and application meta-data.
	 */
	private Activity game;

	@Before
	public void setUp() {
		NativeHost.reset();
		Kakao.signOut();
		game = GameActivity.start("Kakao", false).get();
		assertTrue(NativeSupport.NativeKakao.initKakao_v1("app-1", "secret"));
	}

	private static JSONObject answer(int id) throws Exception {
		String text = NativeHost.await(id, 5000);
		assertNotNull("no answer for " + id, text);
		// Besides the answer, the other id of the pair must be released: for 3 that is 4, for 4 it
		// is 3.
		assertTrue(NativeHost.released(id % 2 == 1 ? id + 1 : id - 1));
		return new JSONObject(text);
	}

	/**
	 * Callers pass distinct odd cb values (103, 105, …) so they don't clash with the ids 1–16 the
	 * tests use afterwards.
	 */
	private static void login(long id, String nick, int cb) throws Exception {
		Kakao.signIn(id, nick);
		NativeSupport.NativeKakao.login(cb, cb + 1);
		assertEquals(id, answer(cb).getJSONObject("userinfo").getLong("user_id"));
	}

	private String picture() throws Exception {
		File f = new File(game.getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A 4x3 PNG, rewritten into the same cache file on each call.
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	@Test
	public void manualLoginStoresTokensThatTheNextStartLogsInWith() throws Exception {
		Kakao.signIn(7, "Ann");
		NativeSupport.NativeKakao.login(1, 2);
		JSONObject first = answer(1);
		assertEquals("Ann", first.getJSONObject("userinfo").getString("nickname"));
		String at = Pati.getInstance().getKakaoAccessToken();
		// Only checks that the access token contains the user id 7. The same value must come back
		// as accesstoken, and the refresh token must match Pati's.
		assertTrue(at.contains("7"));
		assertEquals(at, first.getString("accesstoken"));
		assertEquals(Pati.getInstance().getKakaoRefreshToken(), first.getString("refreshtoken"));

		// Initialising again and logging in without a new signIn still answers as user 7, with the
		// same access token as the first login.
		NativeSupport.NativeKakao.initKakao_v1("app-1", "secret");
		NativeSupport.NativeKakao.login(3, 4);
		JSONObject again = answer(3);
		assertEquals("7", again.getJSONObject("userinfo").getString("user_id"));
		assertEquals(at, again.getString("accesstoken"));
	}

	@Test
	public void logoutAndUnregisterEndTheSessionAndForgetTheTokens() throws Exception {
		login(7, "Ann", 103);
		NativeSupport.NativeKakao.logout(1, 2);
		// Logout answers the user id on its success id and leaves the stored access token as "".
		assertEquals(7, answer(1).getLong("user_id"));
		assertEquals("", Pati.getInstance().getKakaoAccessToken());
		NativeSupport.NativeKakao.logout(3, 4);
		// A second logout, with no session left, fails with STATUS_INVALID_GRANT.
		assertEquals("STATUS_INVALID_GRANT", answer(4).getString("message"));

		login(8, "Bob", 105);
		NativeSupport.NativeKakao.unregister(5, 6);
		assertEquals(8, answer(5).getLong("user_id"));
		// Unregister also removes the refresh token from the shared preferences.
		assertFalse(NativeSupport.NativeSharedPreferences.contain("KakaoRefreshToken"));
	}

	@Test
	public void friends() throws Exception {
		login(7, "Ann", 107);
		Kakao.addFriend(11, "Bob");
		Kakao.addFriend(12, "Cy");
		NativeSupport.NativeKakao.getFriends(1, 2);
		JSONObject f = answer(1);
		// Friends added after login come back in app_friends_info in the order they were added.
		assertEquals(2, f.getJSONArray("app_friends_info").length());
		assertEquals("Cy", f.getJSONArray("app_friends_info").getJSONObject(1).getString("nickname"));
	}

	@Test
	public void linkAndTagMessagesReachTheFriend() throws Exception {
		login(7, "Ann", 109);
		Kakao.addFriend(11, "Bob");
		Kakao.addFriend(12, "Cy");
		String pic = picture();
		// imagePath, executeurl and the tag entries end up in metainfo as image, executeurl and
		// name.
		NativeSupport.NativeKakao.sendLinkMessage("11", "tpl-1", "{\"imagePath\":\"" + pic + "\",\"executeurl\":\"lv=2\",\"tag\":{\"name\":\"Ann\"}}", 1, 2);
		JSONObject link = answer(1);
		assertEquals("11", link.getString("receiver_id"));
		JSONObject meta = link.getJSONObject("metainfo");
		assertEquals("lv=2", meta.getString("executeurl"));
		assertEquals("Ann", meta.getString("name"));
		// Only the "image " prefix of the image entry is checked.
		assertTrue(meta.getString("image").startsWith("image "));

		// Receiver, templateId and msg come from one JSON string. msg becomes message, the tag's
		// score is merged in, and there is no image since none was given.
		NativeSupport.NativeKakao.sendTagMessageWithImage("{\"receiver\":\"12\",\"templateId\":\"tpl-2\",\"msg\":\"hi\",\"tag\":{\"score\":\"90\"}}", 3, 4);
		meta = answer(3).getJSONObject("metainfo");
		assertEquals("hi", meta.getString("message"));
		assertEquals("90", meta.getString("score"));
		assertFalse(meta.has("image"));

		NativeSupport.NativeKakao.sendLinkMessage("11", "tpl-1", "{\"executeurl\":\"lv=2\"}", 7, 8);
		assertEquals("lv=2", answer(7).getJSONObject("metainfo").getString("executeurl"));

		// 13 was never added as a friend, and the call fails with the message STATUS_NOT_FOUNT.
		NativeSupport.NativeKakao.sendLinkMessage("13", "tpl-1", "{\"tag\":{}}", 5, 6);
		assertEquals("STATUS_NOT_FOUNT", answer(6).getString("message"));
	}

	@Test
	public void storyOpensTheActivityNamedInMetaData() throws Exception {
		// The story activity's class name is read from this meta-data key, set here on the live
		// ApplicationInfo.
		game.getApplicationInfo().metaData.putString("com.ixberel.api.KakaoStoryActivity", StoryActivity.class.getName());
		login(7, "Ann", 111);
		NativeSupport.NativeKakao.postKakaoStory(picture(), "level 3!", 1, 2);
		// Success is "{}", and the started intent targets StoryActivity with the text as its
		// message extra.
		assertEquals("{}", NativeHost.await(1, 5000));
		Intent story = shadowOf(game).getNextStartedActivity();
		assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
		assertEquals("level 3!", story.getStringExtra("message"));

		// Naming a class that does not exist fails with "kakaostory activity not found".
		game.getApplicationInfo().metaData.putString("com.ixberel.api.KakaoStoryActivity", "com.game.NoStory");
		NativeSupport.NativeKakao.postKakaoStory(picture(), "x", 3, 4);
		assertEquals("kakaostory activity not found", answer(4).getString("errorMsg"));
	}

	@Test
	public void signedOutAndStaleTokensEndInFailures() throws Exception {
		// With no user signed in, login fails with "login canceled" and getFriends with status
		// -400.
		NativeSupport.NativeKakao.login(1, 2);
		assertEquals("login canceled", answer(2).getString("message"));
		NativeSupport.NativeKakao.getFriends(3, 4);
		assertEquals(-400, answer(4).getInt("status"));

		// Old tokens are saved before init. Logging in as Dee must still answer Dee's id and an
		// access token other than old-at.
		NativeSupport.NativeSharedPreferences.set("KakaoAccessToken", "old-at");
		NativeSupport.NativeSharedPreferences.set("KakaoRefreshToken", "old-rt");
		NativeSupport.NativeSharedPreferences.save();
		NativeSupport.NativeKakao.initKakao_v1("app-1", "secret");
		Kakao.signIn(9, "Dee");
		NativeSupport.NativeKakao.login(5, 6);
		JSONObject fresh = answer(5);
		assertEquals(9, fresh.getJSONObject("userinfo").getLong("user_id"));
		assertNotEquals("old-at", fresh.getString("accesstoken"));
	}

	@Test
	public void badJsonAndUnsupportedCallsFail() throws Exception {
		login(7, "Ann", 113);
		NativeSupport.NativeKakao.sendLinkMessage("11", "tpl-1", "{imagePath:", 1, 2);
		NativeSupport.NativeKakao.sendTagMessageWithImage("receiver=11", 5, 6);
		// Ids 2 and 6: both malformed JSON calls fail with errorCode -500.
		for (int id = 2; id <= 6; id += 4)
			assertEquals(-500, answer(id).getInt("errorCode"));

		NativeSupport.NativeKakao.getChatRooms(7, 8);
		NativeSupport.NativeKakao.sendMessageToChatRoom("room-1", "Ann", "{}", 9, 10);
		NativeSupport.NativeKakao.showKakaoMessageBlockDialog(11, 12);
		// Failure ids 8 to 14 and the purchase's own id 16 must each carry the errorMsg "invalid
		// api on this kakao sdk version".
		NativeSupport.NativePayment.retrieveCashProducts("{\"gem\":{\"productid\":\"sku.gem\"},\"gold\":{\"productid\":\"sku.gold\"}}", 13, 14);
		NativeSupport.NativePayment.setPurchaseResultCallback(15);
		NativeSupport.NativePayment.purchaseCashProduct("sku.gem", "sn-1", 16);
		for (int id = 8; id <= 16; id += 2) {
			String text = NativeHost.await(id, 5000);
			assertTrue(id + ": " + text, text.contains("\"errorMsg\":\"invalid api on this kakao sdk version\""));
		}
		// retrieveCashProducts answers only on its failure id 14, so 13 stays empty.
		assertNull(NativeHost.textFor(13));
	}

	@Test
	public void notInitialisedAnswersMinus700() throws Exception {
		// With the shared Kakao instance cleared, each call fails with -700 on 2, 4 and 6, and
		// answer also checks that its pair id is released.
		ReflectionHelpers.setStaticField(Pati.class, "_sharedKakaoInstance", null);
		NativeSupport.NativeKakao.login(1, 2);
		NativeSupport.NativeKakao.getFriends(3, 4);
		NativeSupport.NativeKakao.postKakaoStory("a.png", "x", 5, 6);
		for (int id = 2; id <= 6; id += 2)
			assertEquals(-700, answer(id).getInt("errorCode"));
	}
}
