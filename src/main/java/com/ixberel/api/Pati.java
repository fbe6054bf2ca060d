/*
 * Central entry point of the SDK: one process-wide Pati, built from the host Activity, holds the
 * context, preferences and market code, plus static slots for the Kakao, Facebook, Google Plus and
 * Naver helpers that the init methods fill. The host relays its lifecycle, activity results and
 * permission results here, and each is passed on to whichever helpers and market payment library
 * exist. Many calls are native and implemented outside Java. Web pages open in an activity or a
 * dialog unless a per-URL suppression timestamp stored in preferences has not yet expired.
 * createInstance must run first, and loadSharedPreferences must run before any method that reads
 * or writes preferences.
 */
package com.ixberel.api;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class Pati {

    /**
     * 인스턴스 설정
     */

    public static void createInstance(Activity context)
    {
        // Each call replaces the singleton and runs the constructor again, which rebuilds the
        // static market table and registers a new promo-push receiver on the given activity.
        _sharedInstance = new Pati(context);
    }

    public static Pati getInstance()
    {
        // Returns null until createInstance has been called.
        return _sharedInstance;
    }

    public static Facebook getFacebookInstance()
    {
        // The helper getters below return null until their matching init method has run.
        return _sharedFacebookInstance;
    }

    public static KakaoAPIVersionAdapter getKakaoInstance()
    {
        return _sharedKakaoInstance;
    }

    public static GooglePlusAPI getGooglePlusInstance()
    {
        return _sharedGooglePlusInstance;
    }

    public static NaverAPI getNaverInstance()
    {
        return _sharedNaverInstance;
    }

    public void loadSharedPreferences()
    {
        // Must run before saveSessionCookie, the don't-open cache methods or any other caller of
        // getSharedPreferences, because _pref stays null until then.
        _pref = _context.getSharedPreferences("PatiPublishSDKPref", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences()
    {
        return _pref;
    }

    public Context getContext()
    {
        return _context;
    }

    public Activity getActivity()
    {
        // The cast holds because the only constructor takes an Activity.
        return (Activity)_context;
    }

    /**
     * Market 구분별 기능 분리
     */

    public static enum MARKET  {
        /**
         * UNKNOWN is what kMarkets returns for an empty or null market code, so switches over this
         * enum fall to their default branch for it.
         */
        GOOGLE, NSTORE, TSTORE, KAKAO, UNKNOWN
    }

    public static enum AUTHTYPE {
        /**
         * getLoggedInAuthType maps the native integer to a constant by position, so this order
         * must match the native side: 0 is GUEST and 3 is FACEBOOK.
         */
        GUEST, PATIFRIENDS,KAKAO,FACEBOOK
    }

    public static enum GENDER {
        Unknown, MALE, FEMALE
    }

    public static final int GOOGLE_REQUEST_PURCHASE_PRODUCT = 90001;

    /**
     * Static but rebuilt in every constructor call; it maps the market code read from application
     * meta-data to a MARKET value.
     */
    private static HashMap<String, MARKET> kMarkets;

    /**
     * Create instances
     */
    public boolean initKakao(String clientID, String clientSecret)
    {
        
        // Replaces any earlier Kakao helper, and the native side is told the v2 API is in use.
        _sharedKakaoInstance = new KakaoAPI(_context, clientID, clientSecret);
        setKakaoV2Flag(true);
        return true;
    }

    /**
     * Create instances
     */
    public boolean initKakao_v1(String clientID, String clientSecret)
    {
        // Same slot as initKakao, but it installs the v1 adapter and clears the native v2 flag, so
        // the last init call decides which Kakao API is active.
        _sharedKakaoInstance = new KakaoAPI_v1(_context, clientID, clientSecret);
        setKakaoV2Flag(false);
        return true;
    }

    public boolean initFacebook(Bundle savedInstanceState)
    {
        _sharedFacebookInstance = new Facebook((Activity)_context, savedInstanceState);
        return true;
    }

    public boolean initGooglePlus()
    {
        // A null builder is passed on to GooglePlusAPI.
        return initGooglePlus(null);
    }
    public boolean initGooglePlus(Callback.BuildGoogleApiClient buildGoogleApiClient )
    {
        _sharedGooglePlusInstance = new GooglePlusAPI(buildGoogleApiClient);
        return true;
    }

    public boolean initNaver(String clientId, String clientSecret, String clientName, String urlscheme)
    {
        _sharedNaverInstance = new NaverAPI(_context, clientId, clientSecret, clientName, urlscheme);
        return true;
    }

    /**
     * Runs the Android side of setup in a fixed order: read the payment flag from meta-data, check
     * manifest permissions, create the notification channel, get a device id, then start the
     * payment library for the market. It returns false at the first step that fails, so later
     * steps never run after an earlier failure.
     */
    private boolean initSDKAndroid()
    {
      boolean ret = false;

      // Get application meta data
      ApplicationInfo appInfo = null;
      try
      {
          appInfo = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
          // Get disable payment flag
          Bundle bundle = appInfo.metaData;
          // Bundle.getBoolean returns false for a missing key, so payment stays enabled unless the
          // manifest sets this entry to true.
          _disablePayment = bundle.getBoolean("com.ixberel.api.disablePayment");
      }
      catch (PackageManager.NameNotFoundException e)
      {
          // should not reach here
          Log.e("libpatisdk", "[PATI] invalid application context");
          return ret;
      }

      if (!Utility.checkPermissionsInManifest(_context)) {
          return ret;
      }

      initNotificationChannel();

      // Get device id
      _deviceId = Utility.getDeviceIdOrMac();
      if (_deviceId == null) {
          Log.e("libpatisdk", "[PATI] internet unavailable");
          return ret;
      }

      if (isPaymentDisabled())
      {
          // Do not initiate payment libraries
          ret = true;
      }
      else
      {
          // Initiate payment libraries

          MARKET marketEnum = getMarketEnum();
          // getMarketEnum reads _market, which only getMarket assigns; before that _market is
          // null, kMarkets maps null to UNKNOWN, and the default branch logs and returns false.
          switch (marketEnum)
          {
              case GOOGLE:
                  ret = IAPGooglePlay.createInstance(_context);
                  break;
              case TSTORE:
                  ret = IAPTstore.createInstance((Activity)_context);
                  break;
              case NSTORE:
                  ret = IAPNaver.createInstance(_context);
                  break;
              case KAKAO:
                  // Kakao needs no payment library here, so setup counts as successful.
                  ret = true; // do nothing for kakao
                  break;
              default:
                  Log.e("libpatisdk", "[PATI] unexpected market value, " + getMarket());
                  break;
          }
      }

        return ret;
    }

    /**
     * Notification channels exist only from Android 8.0 (API 26), so older versions skip this
     * step.
     */
    private void initNotificationChannel(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

            NotificationManager notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every setup is harmless.
            NotificationChannel notiChannel = new NotificationChannel( "pati_id003","pati_push",NotificationManager.IMPORTANCE_DEFAULT);
            notiChannel.setDescription("pati_push_channel");
            notiChannel.enableVibration(true);
            // The Android pattern lists alternating off and on durations in milliseconds, starting
            // with an initial delay of 0.
            notiChannel.setVibrationPattern(new long[]{0, 150, 150, 150, 150, 400});

            // VISIBILITY_PRIVATE shows the notification on the lock screen but hides its contents
            // there.
            notiChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notiChannel);
        }
    }

    /**
     * Init SDK functions
     */
    public boolean initSDK(String gcmProjectNumber)
    {
        Log.i("libpatisdk", "[PATI] gcmProjectNumber: " + gcmProjectNumber);
        // Stored in the public static field before the native initSDK runs, so other code can read
        // it during setup.
        kGCMProjectNumber = gcmProjectNumber;

        return initSDK();
    }
    /**
     * Native overload; the String overload above only records the project number before calling
     * it.
     */
    public native boolean initSDK();
    public native void addPushToken();

    /**
     * Beginning of session cookie management
     */

    public void saveSessionCookie(String str)
    {
        // Depends on loadSharedPreferences having been called; commit writes synchronously before
        // returning.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("LastSessionStr", str);
        editor.commit();
    }

    public GoogleApiClient getGoogleApiClient() {
        // Dereferences the Google Plus helper directly, so initGooglePlus must have run or this
        // throws a NullPointerException.
        return _sharedGooglePlusInstance._apiClient;
    }

    public String getKakaoAccessToken() {
        // Reads through the native preference store, returning an empty string when no token has
        // been saved.
        return NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", "");
    }

    public String getKakaoRefreshToken() {
        return NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", "");
    }

    /**
     * Relay app states
     */
    public void onPause()
    {
        if (_sharedFacebookInstance != null)
            _sharedFacebookInstance.onPause();

        // CookieSyncManager.getInstance works only after createInstance, which the constructor
        // calls; pausing stops cookie syncing until onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
    }

    public void onResume()
    {
        if (_sharedKakaoInstance != null)
            _sharedKakaoInstance.onResume();
        if (_sharedFacebookInstance != null)
            _sharedFacebookInstance.onResume();

        CookieSyncManager.getInstance().startSync();
    }

    public void onStop()
    {
        if (_sharedFacebookInstance != null)
            _sharedFacebookInstance.onStop();
        // Both the helper and its client can be null, so both are checked before disconnecting.
        if (_sharedGooglePlusInstance != null && _sharedGooglePlusInstance._apiClient != null)
            _sharedGooglePlusInstance._apiClient.disconnect();
    }

    public void onDestroy()
    {
        if (_sharedFacebookInstance != null)
            _sharedFacebookInstance.onDestroy();
        if (_sharedKakaoInstance != null)
            _sharedKakaoInstance.onDestroy();

        // Payment libraries are only created when payment is enabled, so they are only torn down
        // in that case; only Google Play needs an explicit onDestroy.
        if (!isPaymentDisabled())
        {
            MARKET marketEnum = getMarketEnum();
            switch (marketEnum)
            {
                case GOOGLE:
                    if (IAPGooglePlay.getInstance() != null)
                        IAPGooglePlay.getInstance().onDestroy();
                    break;
                default:
                    break;
            }
        }

        // Pairs with the registration in the constructor, so call this once per instance;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        _context.unregisterReceiver(_promoPushReceiver);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        if (_sharedFacebookInstance != null)
            _sharedFacebookInstance.onSaveInstanceState(outState);
    }


    /**
     * Results go first to the payment library of the current market, then to every login helper
     * that exists, then to Photo; each checks the request code itself, so all of them receive
     * every result.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (!isPaymentDisabled())
        {
            MARKET marketEnum = getMarketEnum();
            switch (marketEnum)
            {
                case GOOGLE:
                    if (IAPGooglePlay.getInstance() != null)
                        IAPGooglePlay.getInstance().onActivityResult(requestCode, responseCode, data);
                    break;
                case NSTORE:
                    if (IAPNaver.getInstance() != null)
                        IAPNaver.getInstance().onActivityResult(requestCode, responseCode, data);
                    break;
                default:
                    break;
            }
        }

        if (_sharedKakaoInstance != null)
            _sharedKakaoInstance.onActivityResult(requestCode, responseCode, data);
        if (_sharedFacebookInstance != null)
            _sharedFacebookInstance.onActivityResult(requestCode, responseCode, data);
        if (_sharedGooglePlusInstance != null)
            _sharedGooglePlusInstance.onActivityResult(requestCode, responseCode, data);

        Photo.onActivityResult(requestCode, responseCode, data);
    }

    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        Photo.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (_sharedGooglePlusInstance != null)
            _sharedGooglePlusInstance.onRequestPermissionResult(requestCode,permissions, grantResults);
    }

    /**
     * Check if payment is disabled
     */
    public boolean isPaymentDisabled()
    {
        return _disablePayment;
    }

    /**
     * Get logged in auth type, adid and user id
     */
    public native int getLoggedInAuthTypeNative();
    public AUTHTYPE getLoggedInAuthType()
    {
        int type = getLoggedInAuthTypeNative();
        // A negative value means nobody is logged in; otherwise the value indexes AUTHTYPE, e.g. 2
        // gives KAKAO.
        return type < 0 ? null : AUTHTYPE.values()[type];
    }

    public native String getLoggedInAdid();
    public native int getLoggedInUserId();


    /**
     * Push functions
     */

    public String getPushToken()
    {
        return FireBaseMessagingService.getPushToken();
    }

    public native void onPushArrived(String msg);

    public native String getLaunchInfo();
    public native void setLaunchInfo(String productId, String developerPayLoad);
    public native void removeLaunchInfo();

    /**
     * Profile functions
     */

    private boolean updateProfile(String email, String phone)
    {
      boolean ret = false;

      if (!_loggedin)
      {
          Log.e("libpatisdk", "trying to update profile before login.");
          return ret;
      }

      String newPhone = Utility.getPhoneNumber();
      String newAccount = Utility.getMarketAccount();

      // do not send update to server if not necessary
      if ((phone.equals(newPhone) && email.equals(newAccount))
              || (newPhone.equals("") && newAccount.equals("")))
      {
          Log.i("libpatisdk", "no profile information to update.");

          return ret;

      }

        if(newPhone.equals(""))
            newPhone = phone;

        if(newAccount.equals(""))
            newAccount = email;

      JSONObject obj = new JSONObject();
      try {
          obj.put("phone", newPhone);
          obj.put("email", newAccount);
      } catch (JSONException je) {
          Log.e("libpatisdk", "failed to parse profile information.");
          return ret;
      }

      // The request runs on the thread pool; both callbacks only log, so the result never reaches
      // the caller.
      ThreadPool.execute(new HttpRequest("/profile/update", true, obj)
        {
            @Override
            public void onSuccess(JSONObject response)
            {
              Log.i("libpatisdk", "update profile succeeded.");
            }

            @Override
            public void onFailure(int responseCode, String httpResponse, JSONObject responseJsonData)
            {
              Log.i("libpatisdk", "update profile failed.(code=[" + responseCode + "],msg=[" + httpResponse + "])");
            }

        });

      ret = true;
      return ret;
	}

    /**
     * Remote url related
     */

    public String getMarket()
    {
      // Returns the market code from meta-data, or an empty string when it is missing or not in
      // kMarkets. Only a known code is stored in _market. For example "SK" stores "SK", which maps
      // to TSTORE, and "Foo" returns "" and leaves _market as it was.
      String market = "";
      try {
            market = Utility.getApplicationMetaData(Pati.getInstance().getContext(), "com.ixberel.api.marketData");

            if ( kMarkets.get(market) == null || kMarkets.get(market) == MARKET.UNKNOWN)
                market = "";
            else
                _market = market;
        } catch (PackageManager.NameNotFoundException nameNotFound)
        {
            market = "";
        }

        return market;
    }

    public MARKET getMarketEnum()
    {
        // Returns UNKNOWN while _market is still null, because the constructor maps the null key
        // to UNKNOWN.
        return kMarkets.get(_market);
    }


    public boolean openCSWebPage()
    {

        String csUrl = "http://support.example/cs_page/?gameid="+_gameId+"&market="+_market+"&ver="+Utility.getPackageVersion();
        if(_loggedin){
            // The user id is added only when logged in.
            csUrl += "&uid="+_auth.getUid();
        }
        openWebView(csUrl, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        return true;
    }

	  /**
	   * True only while the stored expiry for this exact URL is later than the current time in
	   * epoch seconds. An expired entry is removed from the JSON map and written back, so the map
	   * does not keep old URLs. A JSON parse error is logged and treated as not suppressed.
	   */
	  private boolean isDontOpenPage(String url)
    {
		    SharedPreferences pref = getSharedPreferences();
        if (pref.contains("WebviewDontOpenPages"))
        {
            try {
                JSONObject obj = new JSONObject(pref.getString("WebviewDontOpenPages", "{}"));
                Log.d("libpatisdk",obj.toString());
                if (obj.has(url))
                {
                    long expire = obj.optLong(url);
                    long current = System.currentTimeMillis() / 1000L;
                    // Example: an entry stored at 1000 with a time of 3600 expires at 4600; at
                    // 4599 the page stays closed, and at 4600 the entry is deleted.
                    if (expire > current)
                    {
                        return true;
                    }
                    else
                    {
                        SharedPreferences.Editor editor = pref.edit();
                        obj.remove(url);
                        editor.putString("WebviewDontOpenPages", obj.toString());
                        editor.commit();
                    }
                }
            } catch (JSONException e)
            {
                Utility.printStackTrace(e);
            }
        }
		return false;  
    }

    public void openWebView(String url, int orientation)
    {
        openWebView(url,null,orientation);
    }

    public void openWebView(String url, String postData, int orientation)
    {

        if (!isDontOpenPage(url))
        {
            Intent intent = new Intent(_context, WebViewActivity.class);
            // WebViewActivity reads its settings from static setters, so these must be set before
            // startActivity; a second open before the activity reads them would overwrite them.
            WebViewActivity.setOrientation(orientation);
            WebViewActivity.setUrl(url);
            WebViewActivity.setPostData(postData);

            // The close button is shown only for URLs containing "twitter".
            boolean hasClose = url.contains("twitter");
            WebViewActivity.setCloseButton(hasClose);

            ((Activity) _context).startActivity(intent);

        }


    }

    public void openWebViewDialog(String url, int width, int height)
    {
        openWebViewDialog(url,null,width,height);
    }

    public void openWebViewDialog(final String url, final String postData, final int width, final int height)
    {

        if (!isDontOpenPage(url))
        {
            ((Activity) _context).runOnUiThread(new  Runnable(){
                @Override
                public void run() {
                    final WebViewDialog webViewDialog = new WebViewDialog(_context, width, height);

                    // 닫기 버튼 여백만큼 화면 위치 조정
                    WindowManager.LayoutParams layoutParams = webViewDialog.getWindow().getAttributes();
                    // Integer division, so an odd margin is rounded down.
                    layoutParams.x += WebViewDialog.closeButtonMargin/2;
                    webViewDialog.getWindow().setAttributes(layoutParams);

                    Log.d("libpatisdk","[PATI] postData: "+postData);
                    if (postData == null)
                        webViewDialog.webview.loadUrl(url);
                    else
                        webViewDialog.webview.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
                    webViewDialog.show();
                }
            });
        }

    }


    public native void onClosedWebView();
    public native void updateCallbacks();

    /**
     * A null URL clears the whole suppression map; otherwise only that URL's entry is removed.
     */
    public void removeDontOpenCache(String url)
    {
        SharedPreferences pref = getSharedPreferences();
        if (url != null)
        {
            try {
                JSONObject obj = new JSONObject(pref.getString("WebviewDontOpenPages", "{}"));
                obj.remove(url);

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("WebviewDontOpenPages", obj.toString());
                editor.commit();
            } catch (JSONException e)
            {
                Utility.printStackTrace(e);
            }
        }
        else
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("WebviewDontOpenPages");
            editor.commit();
        }

    }

    /**
     * time is in seconds; the stored value is the current epoch second plus time, and
     * isDontOpenPage compares against it. Setting the same URL again replaces its expiry.
     */
    public void setDontOpenForTime(String url, long time)
    {
        SharedPreferences pref = getSharedPreferences();
        try {
            JSONObject obj = new JSONObject(pref.getString("WebviewDontOpenPages", "{}"));
            obj.put(url, System.currentTimeMillis() / 1000L + time);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("WebviewDontOpenPages", obj.toString());
            editor.commit();
            Log.d("libpatisdk",obj.toString());
        } catch (JSONException e)
        {
            Utility.printStackTrace(e);
        }
    }

    /**
     * Internal functions
     */

    private String getSharedPreferenceKey(String id)
    {
        // Hashing the base URL with the id keeps keys for different servers apart, so switching
        // endpoints does not reuse stored values.
        String baseUrl = HttpRequest.getRequestBaseUrl();
        return Utility.hashDataWithAlgorithm(baseUrl + id, "MD5");
    }

    /**
     * Native functions
     */
    public native void gameLaunched();

    public native int getGameId();


    /**
     * Private variables
     */

    private static Pati _sharedInstance;
    private static Facebook _sharedFacebookInstance;
    private static KakaoAPIVersionAdapter _sharedKakaoInstance;
    private static GooglePlusAPI _sharedGooglePlusInstance;
    private static NaverAPI _sharedNaverInstance;

    /**
     * Always the Activity passed to the constructor; several methods cast it back to Activity.
     */
    private Context _context;
    private BroadcastReceiver _promoPushReceiver;
    private SharedPreferences _pref;

    /**
     * Assigned only by getMarket, and only with a code found in kMarkets.
     */
    private String _market;

    private String _deviceId;
    private boolean _disablePayment;
    private boolean _loggedin;
    private boolean _testMode;
    private int _gameId;
    private AuthInfo _auth;

    /**
     * Hard-coded keys
     */

    private static String kLastTokenKey = "PushToken";
    private static String kLastAuthType = "PatiLastAuthType";
    private static String kLastSessionStr = "PatiSessionString";
    private static String kGuestID = "PatiGuestID";
    private static String kGuestToken = "PatiGuestToken";
    private static String kTerms = "PatiTerms";
    private static String kTermsLastUpdate = "PatiTermsLastUpdate";
    private static String kTermsAgreed = "PatiTermsAgreed";

    /**
     * Public and overwritten by initSDK(String) before the native setup runs.
     */
    public static String kGCMProjectNumber = "YOUR_GCM_PROJECT_NUMBER";

    public native boolean isEnableAutoLogin();
    public native void setTestMode();
    public native boolean isGuest();
    public native boolean removeGuestInfoPermanently();
    public native void removeTermsPermanently();
    public native void setKakaoV2Flag(boolean enable);

    public Pati(Activity activity)
    {

        // A HashMap accepts a null key, so getMarketEnum can look up a null _market and get
        // UNKNOWN.
        kMarkets = new HashMap<String, MARKET>();
        kMarkets.put("GOOG", MARKET.GOOGLE);
        kMarkets.put("SK", MARKET.TSTORE);
        kMarkets.put("TStore", MARKET.TSTORE);
        kMarkets.put("NStore", MARKET.NSTORE);
        kMarkets.put("Kakao", MARKET.KAKAO);
        kMarkets.put("", MARKET.UNKNOWN);
        kMarkets.put(null, MARKET.UNKNOWN);

        _context = activity;
        _promoPushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The promo payload travels in the intent extra and is passed unchanged to the
                // native onPushArrived.
                String rawString = intent.getStringExtra("PatiPromoPush");
                onPushArrived(rawString);
            }
        };
        // From Android 13 (Tiramisu) registerReceiver accepts an export flag;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _context.registerReceiver(_promoPushReceiver, new IntentFilter("PatiPromoPushArrived"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            _context.registerReceiver(_promoPushReceiver, new IntentFilter("PatiPromoPushArrived"));
        }
        // The cookie sync manager is created here so that onPause and onResume can call
        // getInstance; all WebView cookies are cleared on every construction, which logs out any
        // earlier web session.
        CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(activity);
        CookieManager.getInstance().removeAllCookie();
        cookieSyncMngr.sync();

    }

}
