/*
 * Exercises the native payment bridge on each market string the game can start with, and the HTTP
 * request bridge, by reading the texts NativeHost recorded per call id. Each test starts the game
 * on one market, sometimes with payment disabled, then calls retrieveCashProducts,
 * setPurchaseResultCallback and purchaseCashProduct through NativeSupport and compares the codes
 * and releases. Some answers come from pool threads, so helpers poll the recorded calls and idle
 * the main looper instead of reading once. Depending on the market, a purchase answers on its own
 * id or on the registered callback id.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;
import com.ixberel.host.PlayStore;
import com.naver.android.appstore.iap.NIAPHelper;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Payments on every market and the HTTP bridge. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Four keys map to three SKUs, gem10 and gem10x sharing sku.gem, so a lookup by SKU must
	 * return every key that uses it; vip is the one the GOOG test leaves unknown.
	 */
	private static final String PRODUCTS = "{\"gem10\":{\"productid\":\"sku.gem\"},\"gem10x\":{\"productid\":\"sku.gem\"},"
			+ "\"gold\":{\"productid\":\"sku.gold\"},\"vip\":{\"productid\":\"sku.vip\"}}";

	@Before
	public void setUp() {
		// Only NativeHost is reset here; market state is rebuilt by GameActivity.start in each
		// test.
		NativeHost.reset();
	}

	/** The error code native got for id: "errorCode" of a failure, or "result.code" of a purchase result. */
	private static String code(int id) throws Exception {
		JSONObject o = new JSONObject(NativeHost.textFor(id));
		// A purchase result nests its code under result, while a plain failure has errorCode at
		// the top, so {"result":{"code":"1"}} yields "1".
		return o.has("result") ? o.getJSONObject("result").getString("code") : o.getString("errorCode");
	}

	private static int count(int id) {
		int n = 0;
		// The list is locked while scanned because pool threads may add to it meanwhile; entries
		// start with the id and a space, so the prefix "1 " does not match an entry for id 11.
		synchronized (NativeHost.calls) {
			for (String c : NativeHost.calls)
				if (c.startsWith(id + " "))
					n++;
		}
		return n;
	}

	/** Waits for n texts for id (pool threads deliver HTTP results). */
	private static void awaitCount(int id, int n) throws InterruptedException {
		// Up to 500 rounds 10 ms apart, about five seconds, each running queued main-looper work
		// so posted callbacks can deliver; the final assert then reports the count actually
		// reached.
		for (int i = 0; i < 500 && count(id) < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(n, count(id));
	}

	/** Pool threads release their ids just after the text: waits a moment for that. */
	private static void assertReleased(int... ids) throws InterruptedException {
		for (int id : ids) {
			// At most 100 tries of 10 ms per id, about one second each.
			for (int i = 0; i < 100 && !NativeHost.released(id); i++)
				Thread.sleep(10);
			assertTrue("release " + id, NativeHost.released(id));
		}
	}

	@Test
	public void googlePlayQueriesTheBoundStoreAndTheUserCancels() throws Exception {
		PlayStore.install();
		GameActivity.start("GOOG", false);
		// Not bound yet: the store is unavailable (code 3).
		NativeSupport.NativePayment.retrieveCashProducts(PRODUCTS, 1, 2);
		assertEquals("3", code(2));

		NativeSupport.NativePayment.setPurchaseResultCallback(10);
		// Idling lets any restore posted by registering the callback run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("nothing owned, nothing restored", NativeHost.textFor(10));

		// With only two SKUs known, vip drops out and the answer holds three keys: gem10 and
		// gem10x for sku.gem, plus gold.
		PlayStore.setKnownSkus("sku.gem", "sku.gold");
		NativeSupport.NativePayment.retrieveCashProducts(PRODUCTS, 3, 4);
		JSONObject found = new JSONObject(NativeHost.textFor(3));
		assertEquals(3, found.length());
		assertTrue(found.has("gem10") && found.has("gem10x") && found.has("gold"));
		// Success text goes to id 3 only; id 4 gets nothing but is still released.
		assertNull(NativeHost.textFor(4));
		assertReleased(3, 4);

		// Here the purchase answers on its own id with code 1 and USER_CANCELED, and the callback
		// id 10 stays empty.
		NativeSupport.NativePayment.purchaseCashProduct("gold", "sn-1", 11);
		assertEquals("1", code(11));
		assertTrue(NativeHost.textFor(11).contains("USER_CANCELED"));
		assertReleased(11);
		assertNull(NativeHost.textFor(10));
	}

	@Test
	public void nStoreDropsUnknownCodesAndTheUserCancels() throws Exception {
		GameActivity.start("NStore", false);
		JSONObject products = new JSONObject();
		// Eleven products p1 to p11 map to code1 to code11; code9 is left out of the known list,
		// so ten keys come back and p9 is absent.
		for (int i = 1; i <= 11; i++)
			products.put("p" + i, new JSONObject().put("productid", "code" + i));
		NIAPHelper.setKnownProducts("code1", "code2", "code3", "code4", "code5", "code6", "code7", "code8", "code10", "code11");
		NativeSupport.NativePayment.retrieveCashProducts(products.toString(), 1, 2);
		// The query has already answered at this point, so the fake's known list can be reset
		// before it carries into later steps.
		NIAPHelper.setKnownProducts((String[]) null);
		JSONObject found = new JSONObject(NativeHost.textFor(1));
		assertEquals(10, found.length());
		assertFalse(found.has("p9"));
		assertReleased(1, 2);

		NativeSupport.NativePayment.setPurchaseResultCallback(10);
		assertNull("nothing owned, nothing restored", NativeHost.textFor(10));
		NativeSupport.NativePayment.purchaseCashProduct("p1", "sn-1", 11);
		// On this market the purchase result reaches the callback id 10, not the purchase id 11,
		// and carries -709.
		assertEquals("-709", code(10));
	}

	@Test
	public void tStoreRevalidatesPendingSerialsAndTheUserCancels() throws Exception {
		GameActivity.start("SK", false);
		// Two paid purchases an earlier run could not validate.
		Pati.getInstance().getSharedPreferences().edit().putString("PatiTstorePendingPurchases",
				"{\"sn-1\":{\"sn\":\"sn-1\",\"txid\":\"t1\"},\"sn-2\":{\"sn\":\"sn-2\",\"txid\":\"t2\"}}").commit();
		NativeSupport.NativePayment.retrieveCashProducts(PRODUCTS, 1, 2);
		// This market echoes the product map unchanged; comparing with a re-serialised copy keeps
		// key order from mattering.
		assertEquals(new JSONObject(PRODUCTS).toString(), NativeHost.textFor(1));
		assertReleased(1, 2);

		NativeSupport.NativePayment.setPurchaseResultCallback(10);
		awaitCount(10, 2);
		assertEquals("-999", code(10));

		NativeSupport.NativePayment.purchaseCashProduct("gold", "sn-3", 11);
		assertEquals("-709", code(10));
		// The serial sn-2 remains in the pending store after its failed revalidation.
		assertTrue(Pati.getInstance().getSharedPreferences().getString("PatiTstorePendingPurchases", "").contains("sn-2"));
	}

	@Test
	public void kakaoEchoesProductsValidatesAndReplacingReleasesTheOldCallback() throws Exception {
		Activity game = GameActivity.start("Kakao", false).get();
		Pati.getInstance().initKakao("kakao-client", "kakao-secret");
		NativeSupport.NativePayment.retrieveCashProducts(PRODUCTS, 1, 2);
		// All four keys come back, vip included, since no SKU filter applies here.
		assertEquals(4, new JSONObject(NativeHost.textFor(1)).length());
		assertReleased(1, 2);

		NativeSupport.NativePayment.setPurchaseResultCallback(50);
		awaitCount(50, 1);
		assertEquals("-999", code(50));

		NativeSupport.NativePayment.purchaseCashProduct("gold", "sn-1", 11);
		// The purchase opens a shop activity for result with request code 2001; cancelling it must
		// add a second text for callback 50.
		ShadowActivity.IntentForResult shop = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(2001, shop.requestCode);
		shadowOf(game).receiveResult(shop.intent, Activity.RESULT_CANCELED, new Intent());
		awaitCount(50, 2);

		// Replacing the callback releases the old id 50, and the new id 60 gets its own first
		// answer.
		NativeSupport.NativePayment.setPurchaseResultCallback(60);
		assertReleased(50);
		awaitCount(60, 1);
	}

	@Test
	public void disabledPaymentAnswers720() throws Exception {
		// The true flag disables payment, so every call fails with -720 and releases its ids, the
		// callback id included.
		GameActivity.start("GOOG", true);
		NativeSupport.NativePayment.retrieveCashProducts(PRODUCTS, 1, 2);
		assertEquals("-720", code(2));
		assertReleased(1, 2);
		NativeSupport.NativePayment.setPurchaseResultCallback(10);
		assertEquals("-720", code(10));
		NativeSupport.NativePayment.purchaseCashProduct("gold", "sn-1", 11);
		assertEquals("-720", code(11));
		assertReleased(11);
	}

	@Test
	public void badJsonAnswers800() throws Exception {
		GameActivity.start("SK", false);
		// The product JSON is cut short, so parsing fails with -800; both HTTP posts get the same
		// code, the first for a broken body and the second because its files argument, photo.jpg,
		// is not JSON.
		NativeSupport.NativePayment.retrieveCashProducts("{\"gold\":{\"productid\":", 1, 2);
		assertEquals("-800", code(2));
		assertReleased(1, 2);
		NativeSupport.NativeHttpRequest.postRequestJSON("/c/1/profile", "[1,", true, 3, 4);
		assertEquals("-800", code(4));
		NativeSupport.NativeHttpRequest.postRequestJSONWithFiles("/c/1/profile", "{}", "photo.jpg", true, 5, 6);
		assertEquals("-800", code(6));
		assertReleased(3, 4, 5, 6);
	}

	@Test
	public void noMarketAnswers713ThenPurchaseAnswers712() throws Exception {
		// A null market fails the callback with -713, and a purchase afterwards fails with -712.
		GameActivity.start(null, false);
		NativeSupport.NativePayment.setPurchaseResultCallback(10);
		assertEquals("-713", code(10));
		assertReleased(10);
		NativeSupport.NativePayment.purchaseCashProduct("gold", "sn-1", 11);
		assertEquals("-712", code(11));
		assertReleased(11);
	}

	@Test
	public void httpBridgeRunsAndEndsIn999() throws Exception {
		GameActivity.start("SK", false);
		// Test mode swaps the base URL, and the session cookie is then stored for that URL in the
		// platform CookieManager.
		NativeSupport.NativeHttpRequest.setTestMode("https://127.0.0.1");
		assertEquals("https://127.0.0.1", HttpRequest.getRequestBaseUrl());
		NativeSupport.NativeHttpRequest.setSessionCookie("sid=s1");
		assertTrue(CookieManager.getInstance().getCookie("https://127.0.0.1").contains("sid=s1"));

		// Without a client key the request fails while it is signed; with one it is signed and
		// fails only because the pinned client is never built.
		NativeSupport.NativeHttpRequest.setClientKey(null);
		NativeSupport.NativeHttpRequest.postRequestJSON("/c/1/profile", "{\"nick\":\"a\"}", true, 1, 2);
		assertNotNull(NativeHost.await(2, 5000));
		assertEquals("-999", code(2));
		// The failure text here never mentions _httpclient, unlike the keyed call below.
		assertFalse(NativeHost.textFor(2).contains("_httpclient"));
		NativeSupport.NativeHttpRequest.setClientKey("client-key");
		NativeSupport.NativeHttpRequest.postRequestJSON("/c/1/profile", "{\"nick\":\"a\"}", true, 3, 4);
		NativeSupport.NativeHttpRequest.postRequestJSONWithFiles("/c/1/photo", "{}", "{\"photo\":\"a.jpg\",\"thumb\":\"b.jpg\"}", true, 5, 6);
		assertNotNull(NativeHost.await(4, 5000));
		assertNotNull(NativeHost.await(6, 5000));
		// With a key, the plain post's error names _httpclient while the file post's error is
		// -999; neither success id gets text.
		assertTrue(NativeHost.textFor(4).contains("_httpclient"));
		assertEquals("-999", code(6));
		assertNull(NativeHost.textFor(3));
		assertNull(NativeHost.textFor(5));
		assertReleased(1, 2, 3, 4, 5, 6);

		NativeSupport.NativePayment.setPurchaseResultCallback(10);
		NativeSupport.NativePayment.validatePurchase(new JSONObject().put("sn", "sn-1"), "tstore");
		// validatePurchase reports to the registered callback 10 from a pool thread, hence the
		// wait.
		awaitCount(10, 1);
		assertEquals("-999", code(10));

		// The native library calls updateProfile through JNI and sets _loggedin at login.
		Method update = Pati.class.getDeclaredMethod("updateProfile", String.class, String.class);
		update.setAccessible(true);
		shadowOf((TelephonyManager) Pati.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-2222");
		// With the same arguments, updateProfile returns false before _loggedin is set and true
		// after.
		assertEquals(false, update.invoke(Pati.getInstance(), "ann@example.com", "010-1111"));
		ReflectionHelpers.setField(Pati.getInstance(), "_loggedin", true);
		assertEquals(true, update.invoke(Pati.getInstance(), "ann@example.com", "010-1111"));

		NativeSupport.NativeHttpRequest.clearCookie();
		// Clearing removes the session cookie, so the lookup returns null.
		assertNull(CookieManager.getInstance().getCookie("https://127.0.0.1"));
	}
}
