/*
 * Tests the in-game web pages opened for native code: full-screen WebViewActivity pages,
 * WebViewDialog pop-ups, the script bridges patijs and patijsAndroid, and the rule that keeps a
 * page hidden for a while. A shadow WebView records posted bodies, helpers build the activity the
 * game asked for and take the PatiWebView from its layout, and js calls an annotated bridge method
 * on its own thread as page script would. Native is told a page closed through onClosedWebView in
 * NativeHost.calls, which the tests expect only once the page is destroyed or the dialog
 * dismissed.
 */
package com.ixberel.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.ShadowPostingWebView.class)
public class WebViewTest {
	/** Robolectric's WebView does not record postUrl; this one keeps the body and the url. */
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		/**
		 * Body of the last postUrl, or null if none; loadUrl is still called so getLastLoadedUrl
		 * reports the posted URL as well.
		 */
		byte[] posted;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			posted = body;
			loadUrl(url);
		}
	}

	private GameActivity game;
	private ActivityController<WebViewActivity> page;

	@Before
	public void setUp() {
		NativeHost.reset();
		game = GameActivity.start("GOOG", false).get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the WebViewActivity the game was asked to start; returns its web view. */
	private PatiWebView openedPage() {
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The started activity is only recorded, so it is built from that intent; setup runs it
		// through create, start and resume.
		page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		// The web view is the first child of the activity's own layout, and the close button, when
		// there is one, the second.
		ViewGroup layout = (ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
		return (PatiWebView) layout.getChildAt(0);
	}

	private static ShadowPostingWebView web(WebView w) {
		return (ShadowPostingWebView) shadowOf(w);
	}

	/**
	 * Calls a bridge method the way the page's script does: only one marked @JavascriptInterface,
	 * on a thread of its own as WebView's bridge thread.
	 */
	private static Object js(WebView w, String bridge, String name, final Object... args) throws Exception {
		// Only methods carrying @JavascriptInterface are searched, as page script could reach only
		// those.
		final Object target = web(w).getJavascriptInterface(bridge);
		for (final Method m : target.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
				m.setAccessible(true);
				final Object[] result = new Object[1];
				Thread call = new Thread(new Runnable() {
					public void run() {
						try {
							// An exception thrown inside arrives wrapped in
							// InvocationTargetException and is rethrown on the test thread after
							// the join.
							result[0] = m.invoke(target, args);
						} catch (Exception e) {
							result[0] = e;
						}
					}
				});
				call.start();
				call.join();
				if (result[0] instanceof Exception)
					throw (Exception) result[0];
				// Idling lets work the bridge posted to the main thread run before the test
				// checks.
				idle();
				return result[0];
			}
		throw new NoSuchMethodException(name);
	}

	private static Button closeButton(WebView w) {
		ViewGroup layout = (ViewGroup) w.getParent();
		// Returns null when the layout holds only the web view.
		return layout.getChildCount() > 1 ? (Button) layout.getChildAt(1) : null;
	}

	private void closePage() {
		assertTrue(page.get().isFinishing());
		// The page must already be finishing; driving it to destroy is what makes onClosedWebView
		// appear.
		page.pause().stop().destroy();
	}

	@Test
	public void fullPageLoadsAndTellsNativeWhenClosed() throws Exception {
		NativeSupport.openWebView("http://notice.example/a", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		WebView w = openedPage();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.get().getRequestedOrientation());
		assertEquals("http://notice.example/a", web(w).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, w.getSettings().getMixedContentMode());
		assertNull(closeButton(w));

		// a loaded page is checked for an empty body
		web(w).getWebViewClient().onPageFinished(w, "http://notice.example/a");
		assertTrue(web(w).getLastLoadedUrl().contains("patijsAndroid.checkEmptyBody"));

		js(w, "patijs", "close");
		// close only finishes the activity; onClosedWebView is recorded after destroy, and it is
		// the only call.
		assertFalse(NativeHost.calls.contains("onClosedWebView"));
		closePage();
		assertEquals(Collections.singletonList("onClosedWebView"), NativeHost.calls);
	}

	@Test
	public void bridgeActsForThePage() throws Exception {
		NativeHost.userId = 42;
		NativeHost.adid = "ad-7";
		NativeSupport.openWebView("http://notice.example/a", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		WebView w = openedPage();
		// The bridge reads the user id and ad id through NativeHost; getUid returns a long.
		assertEquals(42L, js(w, "patijs", "getUid"));
		assertEquals("ad-7", js(w, "patijs", "getAdId"));

		js(w, "patijs", "link", "http://notice.example/b");
		assertEquals("http://notice.example/b", web(w).getLastLoadedUrl());

		// openWebBrowser starts an outside ACTION_VIEW for the link instead of loading it in the
		// page.
		js(w, "patijs", "openWebBrowser", "http://www.example/event");
		Intent browser = shadowOf(page.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example/event", browser.getDataString());

		// a market: link opens the store, any other link stays in the page
		assertFalse(web(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://notice.example/c"));
		assertTrue(web(w).getWebViewClient().shouldOverrideUrlLoading(w, "market://details?id=com.game"));
		assertEquals("market://details?id=com.game", shadowOf(page.get()).getNextStartedActivity().getDataString());
		// Opening the store link does not finish the page.
		assertFalse(page.get().isFinishing());

		js(w, "patijs", "callbackTwitter", "oauth_token=t1");
		// callbackTwitter stores its argument under TwitterTokenResult in the shared preferences.
		assertEquals("oauth_token=t1", NativeSupport.NativeSharedPreferences.get("TwitterTokenResult", null));
		closePage();
	}

	@Test
	public void bridgeClosesThePageOnTheUiThread() throws Exception {
		NativeSupport.openWebView("http://notice.example/a", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		PatiWebView w = openedPage();
		final List<Boolean> onUiThread = new ArrayList<Boolean>();
		w.setEventHandler(new PatiWebView.WebViewEventHandler() {
			public void onFinish() {
				onUiThread.add(Looper.myLooper() == Looper.getMainLooper());
			}
		});
		js(w, "patijs", "callbackTwitter", "oauth_token=t1");
		js(w, "patijsAndroid", "checkEmptyBody", "");
		js(w, "patijs", "close");
		// Each of the three bridge calls ends the page through onFinish, and each must reach it on
		// the main looper even though js calls from another thread.
		assertEquals(Arrays.asList(true, true, true), onUiThread);
	}

	@Test
	public void postedTwitterPageHasCloseButton() throws Exception {
		NativeSupport.openWebViewPostData("https://api.twitter.example/oauth", "a=1&b=2", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		WebView w = openedPage();
		assertEquals("https://api.twitter.example/oauth", web(w).getLastLoadedUrl());
		// The posted form body arrives as the string's bytes, and a posted page gets a Close
		// button whose click finishes it.
		assertArrayEquals("a=1&b=2".getBytes(), web(w).posted);
		assertEquals("Close", closeButton(w).getText().toString());
		closeButton(w).performClick();
		closePage();
		assertTrue(NativeHost.calls.contains("onClosedWebView"));
	}

	@Test
	public void csPageBackAndEmptyBody() throws Exception {
		Pati.getInstance().openCSWebPage();
		WebView w = openedPage();
		String url = web(w).getLastLoadedUrl();
		// The support page URL carries the game id, the GOOG market and a version.
		assertTrue(url, url.startsWith("http://support.example/cs_page/?gameid=") && url.contains("&market=GOOG&ver="));

		web(w).setCanGoBack(true);
		// With history available, back goes back one step instead of closing.
		js(w, "patijs", "back");
		assertEquals(1, web(w).getGoBackInvocations());
		// A non-empty body keeps the page open; an empty one closes it.
		js(w, "patijsAndroid", "checkEmptyBody", "<p>notice</p>");
		assertFalse(page.get().isFinishing());
		js(w, "patijsAndroid", "checkEmptyBody", "");
		closePage();

		NativeSupport.openWebView("http://notice.example/a", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		w = openedPage();
		// With no history, back closes the page, giving the second onClosedWebView.
		js(w, "patijs", "back");
		closePage();
		assertEquals(2, Collections.frequency(NativeHost.calls, "onClosedWebView"));
	}

	private WebViewDialog openedDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return (WebViewDialog) d;
	}

	@Test
	public void dialogLoadsOrPostsAndClosesTellingNative() throws Exception {
		NativeSupport.openWebViewDialog("http://notice.example/d", 600, 400);
		WebViewDialog d = openedDialog();
		// The dialog is widened by closeButtonMargin and its x offset is half the margin, so for
		// 600x400 the width is 600 plus the margin and the height stays 400.
		assertEquals(600 + WebViewDialog.closeButtonMargin, d.getWindow().getAttributes().width);
		assertEquals(400, d.getWindow().getAttributes().height);
		assertEquals(WebViewDialog.closeButtonMargin / 2, d.getWindow().getAttributes().x);
		assertEquals("http://notice.example/d", web(d.webview).getLastLoadedUrl());
		// A plain load posts nothing, so posted stays null.
		assertNull(web(d.webview).posted);
		closeButton(d.webview).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(Collections.singletonList("onClosedWebView"), NativeHost.calls);

		NativeSupport.openWebViewDialogPostData("http://notice.example/e", "id=5", 300, 200);
		d = openedDialog();
		assertArrayEquals("id=5".getBytes(), web(d.webview).posted);
		// close from the script dismisses the dialog just as the button does.
		js(d.webview, "patijs", "close");
		assertFalse(d.isShowing());
		assertEquals(2, Collections.frequency(NativeHost.calls, "onClosedWebView"));
	}

	private boolean pageOpens(String url) {
		NativeSupport.openWebView(url, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// A page counts as opened when an activity was started; a refused URL starts none.
		return shadowOf(game).getNextStartedActivity() != null;
	}

	private boolean dialogOpens(String url) {
		Dialog before = ShadowDialog.getLatestDialog();
		NativeSupport.openWebViewDialog(url, 300, 200);
		// The latest dialog is compared before and after, since a refused URL shows no new dialog.
		return ShadowDialog.getLatestDialog() != before;
	}

	private static String dontOpenPages() {
		return Pati.getInstance().getSharedPreferences().getString("WebviewDontOpenPages", null);
	}

	@Test
	public void dontOpenForDayUntilItPasses() throws Exception {
		NativeSupport.openWebView("http://notice.example/a", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// closeDontOpenForDay with 1 hides page a for a day in both page and dialog form, while
		// page b still opens.
		js(openedPage(), "patijs", "closeDontOpenForDay", 1);
		closePage();
		assertFalse(pageOpens("http://notice.example/a"));
		assertFalse(dialogOpens("http://notice.example/a"));
		assertTrue(pageOpens("http://notice.example/b"));

		// After 23 hours page a is still hidden; one more hour reaches 24, it opens again, and the
		// expired entry is dropped, leaving an empty map in WebviewDontOpenPages.
		ShadowSystemClock.advanceBy(Duration.ofHours(23));
		assertFalse(pageOpens("http://notice.example/a"));
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		assertTrue(dialogOpens("http://notice.example/a"));
		assertEquals("{}", dontOpenPages());
		assertTrue(pageOpens("http://notice.example/a"));
	}

	@Test
	public void removeDontOpenCache() {
		Pati p = Pati.getInstance();
		// Page a is hidden for 3600 and page b for 60; the clock is never advanced, so both remain
		// hidden.
		p.setDontOpenForTime("http://notice.example/a", 3600);
		p.setDontOpenForTime("http://notice.example/b", 60);
		assertFalse(pageOpens("http://notice.example/a"));

		p.removeDontOpenCache("http://notice.example/a");
		// Removing a URL that was never stored leaves the other entries alone.
		p.removeDontOpenCache("http://notice.example/never-stored");
		assertTrue(pageOpens("http://notice.example/a"));
		assertFalse(pageOpens("http://notice.example/b"));

		// A null URL removes the whole stored entry, so the preference reads as absent.
		p.removeDontOpenCache(null);
		assertNull(dontOpenPages());
		assertTrue(pageOpens("http://notice.example/b"));
	}
}
