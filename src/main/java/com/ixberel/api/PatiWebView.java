/*
 * Hosts web content in a WebView set up for JavaScript, wide viewports and market links, and lets
 * page scripts drive native behaviour through two injected objects, patijs and patijsAndroid.
 * Bridge methods are called off the UI thread, so any action that touches the view or the activity
 * is posted through a Handler. Most of these paths end in onFinish, which forwards to the
 * registered WebViewEventHandler. When an OnPageFinishedHandler is set, each finished page is
 * probed by script for an empty body, and an empty one also triggers onFinish. Both handlers are
 * set after construction and may stay null, in which case close requests do nothing.
 */
package com.ixberel.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PatiWebView extends WebView {
    /**
     * Receives each close request: from the page's close calls, from back at the start of history,
     * or from an empty page body.
     */
    public abstract static class WebViewEventHandler {
        public abstract void onFinish();
    }

    private Activity _activity = null;
    private OnPageFinishedHandler _onPageFinishedHandler = null;
    /**
     * Bound to the looper of the thread that constructs the view, which is where bridge actions
     * are replayed.
     */
    private final Handler _handler = new Handler();
    private WebViewEventHandler _eventHandler = null;

    public PatiWebView(Activity activity) {
        super(activity);

        _activity = activity;

        this.getSettings().setJavaScriptEnabled(true);
        applyLollipopOption();
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.setWebViewClient(new CustomWebViewClient());
        this.setWebChromeClient(new CustomWebChromeClient());

        // Scripts reach these as window.patijs and window.patijsAndroid; the empty-body probe in
        // onPageFinished relies on the second name.
        this.addJavascriptInterface(new Bridge(), "patijs");
        this.addJavascriptInterface(new AndroidBridge(), "patijsAndroid");
    }

    public void setOnPageFinishedHandler(OnPageFinishedHandler handler) {
        _onPageFinishedHandler = handler;
    }

    public void setEventHandler(WebViewEventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    /**
     * With no event handler registered, a close request is silently dropped.
     */
    private void onFinish() {
        if (_eventHandler != null) _eventHandler.onFinish();
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Flushes cookies set by the page to persistent storage after every finished load.
            CookieSyncManager.getInstance().sync();
            Log.i("libpatisdk", "onPageFinished: " + url);

            // Closes the view when the loaded page has an empty body
            if (_onPageFinishedHandler != null) {
                // The script runs asynchronously and reports back through checkEmptyBody on a
                // bridge thread, so the handler below is called before the empty check has an
                // outcome.
                view.loadUrl("javascript:window.patijsAndroid.checkEmptyBody(document.getElementsByTagName('body')[0].innerHTML);");
                _onPageFinishedHandler.onPageFinished(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if(scheme.equals("market")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                _activity.startActivity(intent);
                ret = true;
            }
            return ret;
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Replaces the default alert with a modal native dialog; it cannot be cancelled, so OK
            // is the only way to release the script. Returning true tells the WebView the alert is
            // handled.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("\ufffd\ube23\u7531\ufffd")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            // Yes confirms, so the page's confirm() returns true, and No cancels it, giving false;
            // because the dialog cannot be dismissed otherwise, the script always receives one of
            // the two.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("\ufffd\ube23\u7531\ufffd")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

    }

    /**
     * JavaScript bridge exposed as "patijs".
     * Actions are posted to the UI thread.
     */
    private class Bridge {
        @android.webkit.JavascriptInterface
        public void close() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onFinish();
                }
            });

            Log.d("libpatisdk", "[PATI:Bridge] close");
        }

        @android.webkit.JavascriptInterface
        public void back() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Walks back through this view's history; only when the first page is reached
                    // does back close the view.
                    if (PatiWebView.this.canGoBack()) {
                        PatiWebView.this.goBack();
                    } else {
                        onFinish();
                    }
                }
            });

            Log.d("libpatisdk", "[PATI:Bridge] back");
        }

        @android.webkit.JavascriptInterface
        public void closeDontOpenForDay(final int day) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // day is turned into seconds: 3 days gives 3 * 86400 = 259200. getUrl is read
                    // inside the posted runnable, so it runs on the handler's thread rather than
                    // the bridge thread.
                    Pati.getInstance().setDontOpenForTime(getUrl(), day * 60 * 60 * 24);
                    onFinish();
                }
            });

            Log.d("libpatisdk", "[PATI:Bridge] closeDontOpenForDay");
        }

        @android.webkit.JavascriptInterface
        public void link(final String url) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads the target in this same view, not in an external app.
                    loadUrl(url);
                }
            });

            Log.d("libpatisdk", "[PATI:Bridge] link");
        }

        @android.webkit.JavascriptInterface
        public void openWebBrowser(final String url) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hands the URL to whatever app resolves ACTION_VIEW for it, leaving this view
                    // unchanged.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    _activity.startActivity(i);
                }
            });

            Log.d("libpatisdk", "[PATI:Bridge] openWebBrowser: " + url);
        }

        @android.webkit.JavascriptInterface
        public final long getUid() {
            // Getters return straight to the calling script on the bridge thread without posting.
            return Pati.getInstance().getLoggedInUserId();
        }

        @android.webkit.JavascriptInterface
        public final String getAdId() {
            return Pati.getInstance().getLoggedInAdid();
        }

        @android.webkit.JavascriptInterface
        public final void callbackTwitter(final String result) {
            // The result is stored and saved before the close is posted, so the value is already
            // persisted when onFinish runs.
            NativeSupport.NativeSharedPreferences.set("TwitterTokenResult", result);
            NativeSupport.NativeSharedPreferences.save();
            Log.d("libpatisdk", "[PATI:Bridge] callbackTwitter: " + result);
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onFinish();
                }
            });
        }
    }

    /**
     * JavaScript bridge exposed as "patijsAndroid".
     * Getters run on the calling thread; closing is posted to the UI thread.
     */
    private class AndroidBridge {
        @android.webkit.JavascriptInterface
        public final String getDeviceId() {
            return Utility.getDeviceId();
        }

        @android.webkit.JavascriptInterface
        public final String getWifiMac() {
            return Utility.getWiFiMAC();
        }

        @android.webkit.JavascriptInterface
        public void checkEmptyBody(String content) {
            // Only an empty string counts as empty; a body holding whitespace or empty tags, such
            // as "<p></p>", keeps the view open.
            if (content.length() == 0) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish();
                    }
                });
                Log.d("libpatisdk", "[PATI] empty notice content. close dialog");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyLollipopOption() {
        // The runtime check guards the API 21 calls; the annotation alone does not stop them
        // running on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks insecure subresources on secure pages, while third-party cookies are accepted
            // for this view.
            this.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

            // Makes the WebView draw the whole document rather than only the visible part.
            enableSlowWholeDocumentDraw();
        }
    }

    /**
     * Called after each finished load, once the empty-body probe has been queued.
     */
    public abstract static class OnPageFinishedHandler {
        public abstract void onPageFinished(WebView view, String url);
    }
}
