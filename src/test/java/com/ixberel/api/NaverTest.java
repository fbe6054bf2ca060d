/*
 * Drives the native-facing Naver login, logout and unregister calls against a fake login SDK and
 * checks the JSON text each call id receives through NativeHost. Every call takes a pair of ids:
 * the tests read success text from the first and error text from the second, and expect both ids
 * released once the call ends. Each test starts from a reset host, a signed-out and logged-out
 * SDK, and a freshly started game.
 */
package com.ixberel.api;

import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;
import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

/** Naver login/logout/unregister from NativeSupport.NativeNaver. */
@RunWith(RobolectricTestRunner.class)
public class NaverTest {
	@Before
	public void setUp() {
		// The fakes keep static state, so the recorded answers and any sign-in left by an earlier
		// test are cleared before the game starts on GOOG with payment left on (false).
		NativeHost.reset();
		OAuthLogin.signOut();
		OAuthLogin.getInstance().logout(null);
		GameActivity.start("GOOG", false);
	}

	private static JSONObject answer(int id) throws Exception {
		// Waits up to 5000 ms for the text sent to id and fails with the id in the message, so a
		// missing answer shows which call went silent.
		String text = NativeHost.await(id, 5000);
		assertNotNull("no answer for " + id, text);
		return new JSONObject(text);
	}

	@Test
	public void loginLogoutUnregisterWithTwoUsers() throws Exception {
		assertTrue(Pati.getInstance().initNaver("naver-client", "secret", "Game", "gamescheme"));
		OAuthLogin.signIn("n-1", "Ann", "ann@example.com");
		NativeSupport.NativeNaver.login(1, 2);
		JSONObject ann = answer(1);
		assertEquals("n-1", ann.getJSONObject("userinfo").getString("id"));
		assertEquals("Ann", ann.getJSONObject("userinfo").getString("nickname"));
		assertTrue(ann.getString("accesstoken").contains("n-1"));
		// Both ids of a finished call are released, the error id too, even though only the success
		// id got text.
		assertTrue(NativeHost.released(1) && NativeHost.released(2));

		NativeSupport.NativeNaver.logout(3, 4);
		// A successful logout answers an empty JSON object on its success id.
		assertEquals("{}", NativeHost.await(3, 5000));

		// A second user signs in after logout; the token must now carry the new id, so nothing
		// from the first login may be reused.
		OAuthLogin.signIn("n-2", "Bob", "bob@example.com");
		NativeSupport.NativeNaver.login(5, 6);
		JSONObject bob = answer(5);
		assertEquals("bob@example.com", bob.getJSONObject("userinfo").getString("email"));
		assertTrue(bob.getString("accesstoken").contains("n-2"));

		NativeSupport.NativeNaver.unregister(7, 8);
		assertEquals("{}", NativeHost.await(7, 5000));

		// With the user unregistered, logout fails on its error id with PATI-3.
		NativeSupport.NativeNaver.logout(9, 10);
		assertEquals("PATI-3", answer(10).getString("code"));
	}

	@Test
	public void signedOutLoginFailsAndBlocksOthersMeanwhile() throws Exception {
		Pati.getInstance().initNaver("naver-client", "secret", "Game", "gamescheme");
		NativeSupport.NativeNaver.login(1, 2);
		// The second login and the unregister are issued before the first login has answered, and
		// both are expected to fail with PATI-2.
		NativeSupport.NativeNaver.login(3, 4);
		NativeSupport.NativeNaver.unregister(5, 6);
		assertEquals("PATI-2", answer(4).getString("code"));
		assertEquals("PATI-2", answer(6).getString("code"));

		// With nobody signed in, the pending login ends with user_cancel on its error id and
		// leaves its success id without text.
		assertEquals("user_cancel", answer(2).getString("code"));
		assertNull(NativeHost.textFor(1));

		// Unregister with nobody signed in fails with PATI-3, the same code logout gets after
		// unregister in the first test.
		NativeSupport.NativeNaver.unregister(7, 8);
		assertEquals("PATI-3", answer(8).getString("code"));
	}

	@Test
	public void notInitialisedAnswersMinus700() throws Exception {
		// Clearing the static field by reflection makes the three calls behave as if initNaver had
		// never run.
		ReflectionHelpers.setStaticField(Pati.class, "_sharedNaverInstance", null);
		NativeSupport.NativeNaver.login(1, 2);
		NativeSupport.NativeNaver.logout(3, 4);
		NativeSupport.NativeNaver.unregister(5, 6);
		// Error ids are 2, 4 and 6; each must carry errorCode -700 and release its pair (1 and 2,
		// 3 and 4, 5 and 6).
		for (int id = 2; id <= 6; id += 2) {
			assertEquals(-700, answer(id).getInt("errorCode"));
			assertTrue(NativeHost.released(id - 1) && NativeHost.released(id));
		}
	}
}
