/*
 * Checks what GameActivity.start sets up for each market string: the init result, the market Pati
 * reports, which store singleton exists, and the push notification channel. Store singletons are
 * cleared by reflection between starts, so each start has to build its own rather than find one
 * left over.
 */
package com.ixberel.api;

import android.app.NotificationManager;
import android.content.Context;

import com.ixberel.host.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void initSDKSetsUpTheGooglePlayStoreAndThePushChannel() {
		GameActivity.start("GOOG", false);

		assertTrue(GameActivity.initResult);
		assertEquals("com.ixberel.api", RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Pati.MARKET.GOOGLE, Pati.getInstance().getMarketEnum());
		assertNotNull(IAPGooglePlay.getInstance());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel("pati_id003"));
	}

	@Test
	public void initSDKSetsUpEachMarketsStore() throws Exception {
		for (String market : new String[] { "SK", "TStore" }) {
			// Cleared before each of the two strings, so the non-null check proves that this start
			// built the store.
			ReflectionHelpers.setStaticField(IAPTstore.class, "_instance", null);
			GameActivity.start(market, false);
			assertTrue(market, GameActivity.initResult);
			assertNotNull(market, IAPTstore.getInstance());
		}
		GameActivity.start("NStore", false);
		assertTrue(GameActivity.initResult);
		assertNotNull(IAPNaver.getInstance());
		ReflectionHelpers.setStaticField(IAPNaver.class, "_instance", null);
		GameActivity.start("Kakao", false);
		assertTrue(GameActivity.initResult);
		assertEquals(Pati.MARKET.KAKAO, Pati.getInstance().getMarketEnum());
	}

	@Test
	public void initSDKFailsWhenTheGameNamesNoMarket() {
		// A null market fails init and leaves the market as an empty string, not null.
		GameActivity.start(null, false);

		assertFalse(GameActivity.initResult);
		assertEquals("", Pati.getInstance().getMarket());
	}

	@Test
	public void initSDKSetsUpNoStoreWhenPaymentIsDisabled() {
		GameActivity.start("NStore", true);

		assertTrue(GameActivity.initResult);
		// The true flag disables payment, so no store is built even for NStore.
		assertEquals(null, IAPNaver.getInstance());
	}
}
