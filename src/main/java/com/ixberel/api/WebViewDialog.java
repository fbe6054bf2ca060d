package com.ixberel.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Web page in a dialog, opened by Pati.openWebViewDialog. The window is the page's width plus a
 * strip of closeButtonMargin pixels on its left, where the close button sits; Pati moves the
 * window right by half the strip so the page itself stays centred.
 */
public class WebViewDialog extends Dialog {

	/**
	 * Shared by every dialog and read only in the constructor, so a change affects dialogs created
	 * afterwards.
	 */
	public static int closeButtonMargin = 100;
	public PatiWebView webview;

	public WebViewDialog(Context context, int width, int height)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout layout = new FrameLayout(context);
		webview = new PatiWebView((Activity) context);
		webview.setEventHandler(new PatiWebView.WebViewEventHandler() {
			@Override
			public void onFinish() {
				dismiss();
			}
		});
		// Setting a handler also turns on the empty-body check that closes an empty page.
		webview.setOnPageFinishedHandler(new PatiWebView.OnPageFinishedHandler() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("libpatisdk", "[PATI] web page loaded: " + url);
			}
		});
		FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(width, height);
		// The page starts after the strip, leaving the left closeButtonMargin pixels free for the
		// button.
		webParams.leftMargin = closeButtonMargin;
		layout.addView(webview, webParams);

		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The button is exactly as wide as the strip, so it never covers the page.
		layout.addView(close, new FrameLayout.LayoutParams(closeButtonMargin, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

		setContentView(layout);
		// Transparent, so nothing shows under the strip except the button.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Example: width 600 with the default margin gives a 700-pixel window, with the page from
		// x=100 to x=700.
		getWindow().setLayout(width + closeButtonMargin, height);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// onStop runs on every dismissal, by the button or by the page's close event, so native is
		// told either way.
		Pati.getInstance().onClosedWebView();
	}
}
