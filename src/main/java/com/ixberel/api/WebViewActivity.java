/*
 * Shows one page full screen in a PatiWebView, set up from static fields that must be filled
 * before the Activity starts. The page's own finish event and an optional Close button both end
 * the Activity. Only a real finish, not a recreation, reports the closing to Pati.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import org.apache.http.util.EncodingUtils;

/**
 * Full-screen web page opened by Pati.openWebView. Pati sets the statics just before it starts
 * this Activity; onCreate reads them. The native side is told when the page closes.
 */
public class WebViewActivity extends Activity {

	/**
	 * These statics outlive each Activity, so a value set for one page stays in force for the next
	 * unless it is set again. _postData in particular must be reset to null for a plain load.
	 */
	private static int _orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private static String _url = null;
	private static String _postData = null;
	private static boolean _closeButton = false;

	public static void setOrientation(int orientation)
	{
		_orientation = orientation;
	}
	public static void setUrl(String url)
	{
		_url = url;
	}
	public static void setPostData(String postData)
	{
		_postData = postData;
	}
	public static void setCloseButton(boolean closeButton)
	{
		_closeButton = closeButton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The orientation is applied before the view is built, using the value set before launch.
		setRequestedOrientation(_orientation);

		FrameLayout layout = new FrameLayout(this);
		PatiWebView webview = new PatiWebView(this);
		webview.setEventHandler(new PatiWebView.WebViewEventHandler() {
			@Override
			public void onFinish() {
				finish();
			}
		});
		// Setting a handler also turns on the empty-body check that closes an empty page.
		webview.setOnPageFinishedHandler(new PatiWebView.OnPageFinishedHandler() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("libpatisdk", "[PATI] web page loaded: " + url);
			}
		});
		layout.addView(webview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (_closeButton)
		{
			Button close = new Button(this);
			close.setText("Close");
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		setContentView(layout);

		Log.d("libpatisdk", "[PATI] postData: " + _postData);
		// A null _postData loads the URL with a GET. Otherwise the converted bytes are sent as a
		// POST body to the same URL.
		if (_postData == null)
			webview.loadUrl(_url);
		else
			webview.postUrl(_url, EncodingUtils.getBytes(_postData, "BASE64"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// isFinishing is false when the Activity is destroyed only to be recreated, so Pati hears
		// of the closing once per real close.
		if (isFinishing())
			Pati.getInstance().onClosedWebView();
	}
}
