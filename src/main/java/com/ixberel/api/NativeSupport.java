/*
 * Connects native game code to Android-side SDK features and sends results back to native code
 * through integer callback IDs. Native code calls the static methods here and passes callback IDs.
 * Methods that take IDs either answer at once or give a callback object to a service (store
 * payments, HTTP requests, login providers, message routing). That object later passes a JSON or
 * text string to CallNativeTS and releases the IDs with UnregisterNativeCallbackTS, and both of
 * those hold one lock so native calls from different threads run one at a time. Purchases share
 * one static result callback that setPurchaseResultCallback must install before
 * purchaseCashProduct, and preference edits collect in one static editor until save commits them.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeSupport {

	/**
	 * The only lock the two TS wrappers use, so every thread that invokes or releases a native
	 * callback waits on this one object, and a call on an ID cannot overlap the release of an ID.
	 */
	private static final Object _nativeLock = new Object();
	/**
	 * Entry point that all code here uses to reach native code, in place of CallNative. Results
	 * arrive on pool threads, the UI thread and service threads, and the lock serializes them.
	 */
	protected static void CallNativeTS(final int id, final String jsonArgs)
	{
		synchronized(_nativeLock)
		{
			CallNative(id, jsonArgs);
		}
	}
	/**
	 * Holds the same lock as CallNativeTS. Callers here release an ID after the call that uses it,
	 * so the native side gets the payload before it is told the ID is finished.
	 */
	protected static void UnregisterNativeCallbackTS(final int id)
	{
		synchronized(_nativeLock)
		{
			UnregisterNativeCallback(id);
		}
	}
	
	/**
	 * Builds the numeric-code failure envelope. For example, (-800, "bad", null) sends {
	 * "errorCode":-800, "errorMsg":"bad", "otherInfos":{} }. The message is escaped and quoted by
	 * JSONObject.quote, and a null otherInfos becomes {}. It does not release any ID, so callers
	 * unregister afterwards.
	 */
	public static void CallNativeFailure(final int cbFailure, final int errorCode, final String errorMsg, JSONObject otherInfos)
	{
		if (otherInfos == null)
			otherInfos = new JSONObject();
		
		CallNativeTS(cbFailure, String.format("{ \"errorCode\":%d, \"errorMsg\":%s, \"otherInfos\":%s }", errorCode, JSONObject.quote(errorMsg), otherInfos.toString()));
	}
	
	/**
	 * Sends code -800 with an empty otherInfos. Callers still release their IDs themselves after
	 * this returns.
	 */
	public static void CallNativeJSONException(final int cbID)
	{
		CallNativeFailure(cbID, -800, "invalid json in native interface", null);
	}
	
	/**
	 * Gives an empty string instead of null when the messaging service reports no token, so native
	 * code always gets a string.
	 */
	public static String getPushToken()
	{
		return FireBaseMessagingService.getPushToken() != null ? FireBaseMessagingService.getPushToken() : "";
	}
	
	/**
	 * The context must be an Activity, because the cast throws ClassCastException otherwise. The
	 * toast is built inside runOnUiThread because callers may be on pool threads, and it is shown
	 * long and anchored to the bottom edge.
	 */
	public static void showToastMessage(final String message)
	{
		Activity act = (Activity)Pati.getInstance().getContext();
		
		act.runOnUiThread(new Runnable() {
			public void run() {
				Log.i("libpatisdk", "TOAST: " + message);
				
				Toast toast = Toast.makeText(Pati.getInstance().getContext(), message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
		});
	}
	public static void registerRemoteNotification()
	{
		// Do nothing.
	}
	public static void unregisterRemoteNotification()
	{
		// Do nothing.
	}
	/**
	 * Gives the URL to whichever app handles ACTION_VIEW. Uri.parse does not validate, and if no
	 * app can handle the URI, startActivity throws ActivityNotFoundException, which is not caught
	 * here.
	 */
	public static void openWebBrowser(String url)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		Pati.getInstance().getContext().startActivity(i);
	}
	/**
	 * This and the next three methods hand off to the Pati instance. The PostData variants pass
	 * postData as an extra argument to the matching openWebView or openWebViewDialog overload.
	 */
	public static void openWebView(String url, int orientation)
	{
		Pati.getInstance().openWebView(url, orientation);
	}
	public static void openWebViewDialog(String url, int width, int height)
	{
		Pati.getInstance().openWebViewDialog(url, width, height);
	}
	public static void openWebViewPostData(String url, String postData, int orientation)
	{
		Pati.getInstance().openWebView(url, postData, orientation);
	}
	public static void openWebViewDialogPostData(String url, String postData, int width, int height)
	{
		Pati.getInstance().openWebViewDialog(url, postData, width, height);
	}
	/**
	 * cbID goes on to Photo unchanged, and it is not called or released here, so Photo is
	 * responsible for reporting the result.
	 */
	public static void cropImageInGallery(String outFilePath, int width, int height, int cbID)
	{
		Photo.selectPhoto(outFilePath, width, height, cbID);
	}
	public static void cropImageByTakeshot(String outFilePath, int width, int height, int cbID)
	{
		Photo.takePhoto(outFilePath, width, height, cbID);
	}
	
	/**
	 * Creates the message routing service. joinChannel, leaveChannel, sendMessage and
	 * setChatMessageCallback look it up with getInstanceIfExist and only act once it exists.
	 */
	@SuppressWarnings("unused")
	public static void initializeMeRSService(int gameid, String uid, String token, int cbID)
	{
		MessageRoutingService.init(gameid, uid, token, cbID);
	}
	@SuppressWarnings("unused")
	public static void joinChannel(int channel)
	{
		// A call made before initializeMeRSService finds no instance and is dropped with no
		// callback and no log.
		MessageRoutingService inst = MessageRoutingService.getInstanceIfExist();
		if (inst != null)
			inst.join(channel);
	}
	@SuppressWarnings("unused")
	public static void leaveChannel(int channel)
	{
		MessageRoutingService inst = MessageRoutingService.getInstanceIfExist();
		if (inst != null)
			inst.leave(channel);
	}
	@SuppressWarnings("unused")
	public static void sendMessage(int channelType, String channelID, String msg)
	{
		MessageRoutingService inst = MessageRoutingService.getInstanceIfExist();
		if (inst != null)
			inst.send(channelType, channelID, msg);
	}
	@SuppressWarnings("unused")
	public static void setChatMessageCallback(int cbChatMsg)
	{
		// Unlike join, leave and send, this method carries a callback ID, so it reports an error
		// instead of returning silently. Otherwise the ID would stay registered with nothing ever
		// calling it.
		MessageRoutingService inst = MessageRoutingService.getInstanceIfExist();
		if (inst == null)
		{
			// Sends {"command":"ERR","errorMsg":"Initialize Required"} and then releases the ID,
			// because no chat messages will follow on it.
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("command", "ERR");
				jObj.put("errorMsg", "Initialize Required");
				NativeSupport.CallNativeTS(cbChatMsg, jObj.toString());
				NativeSupport.UnregisterNativeCallbackTS(cbChatMsg);
			} catch (JSONException e) {
				// This fixed literal keeps the same shape as the normal error payload, so the
				// caller still sees command ERR and the ID is still released.
				NativeSupport.CallNativeTS(cbChatMsg, "{ \"command\":\"ERR\", \"errorMsg\":\"invalid json\" }");
				NativeSupport.UnregisterNativeCallbackTS(cbChatMsg);
			}
		}
		else
			inst.updateMsgCallback(cbChatMsg);
	}
	
	/**
	 * Calls cbID once with "{}" on a ThreadPool thread and then releases it. Native code can use
	 * this to continue work off the thread that made the call.
	 */
	public static void runAsync(final int cbID)
	{
		ThreadPool.execute(new Runnable(){
			public void run() {
				NativeSupport.CallNativeTS(cbID, "{}");
				NativeSupport.UnregisterNativeCallbackTS(cbID);
			}
		});
	}
	
	/**
	 * Purchase flow shared through static state. setPurchaseResultCallback installs the one result
	 * callback, purchaseCashProduct starts a store purchase, and store code or validatePurchase
	 * later reports the outcome through callPurchaseResultSuccess or callPurchaseResultFailure.
	 */
	public static class NativePayment
	{
		/**
		 * One callback serves every purchase. It is null until setPurchaseResultCallback runs and
		 * after a market lookup fails, and purchaseCashProduct refuses with -712 while it is null.
		 */
		private static Callback.PurchaseCashProductResult _purchaseResultCallback = null;
		/**
		 * -1 until an ID is stored. The stored ID is released when setPurchaseResultCallback
		 * replaces the callback.
		 */
		private static int _purchaseResultCallbackNativeID = -1;
		
		/**
		 * Needs the result callback installed, because the call goes straight to
		 * _purchaseResultCallback.
		 */
		public static void callPurchaseResultSuccess(JSONObject jsonResult)
		{
			_purchaseResultCallback.onResult(true, jsonResult);
		}
		/**
		 * Wraps the codes as {"code":..,"msg":..}. For example, ("-720", "payment disabled")
		 * reaches native code as {"success":false,"result":{"code":"-720","msg":"payment
		 * disabled"}}.
		 */
		public static void callPurchaseResultFailure(String errorCode, String errorMsg)
		{
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("code", errorCode);
				jObj.put("msg", errorMsg);
				_purchaseResultCallback.onResult(false, jObj);
			} catch (JSONException e) {
				// A null result makes the installed callback take its catch path and send the
				// fixed -800 payload.
				_purchaseResultCallback.onResult(false, null);
			}
		}
		
		/**
		 * Looks up store product details for the JSON request and answers once on cbSuccess or
		 * cbFailure. The path taken depends on the payment-disabled flag, whether the JSON parses,
		 * and the configured market.
		 */
		public static void retrieveCashProducts(final String jsonProducts, final int cbSuccess, final int cbFailure)
		{
			Log.d("libpatisdk", "retrieveCashProducts test-1");
			
			// A one-shot callback that releases both IDs after either outcome. Its errorCode is
			// quoted as a string, unlike CallNativeFailure, so ("-720", "payment disabled", null)
			// sends { "errorCode":"-720", "errorMsg":"payment disabled", "otherInfos":{} }.
			Callback.GetCashProducts callback = new Callback.GetCashProducts() {
				public void onSuccess(JSONObject result) {
					NativeSupport.CallNativeTS(cbSuccess, result.toString());
					NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
					NativeSupport.UnregisterNativeCallbackTS(cbFailure);
				}
				public void onFailure(String errorCode, String errorMsg, JSONObject otherInfos) {
					if (otherInfos == null)
						otherInfos = new JSONObject();
					
					NativeSupport.CallNativeTS(cbFailure, String.format("{ \"errorCode\":\"%s\", \"errorMsg\":%s, \"otherInfos\":%s }", errorCode, JSONObject.quote(errorMsg), otherInfos.toString()));
					NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
					NativeSupport.UnregisterNativeCallbackTS(cbFailure);
				}
			};
			
			// The disabled flag is checked before parsing, so even malformed JSON gets -720 while
			// payments are off.
			if (Pati.getInstance().isPaymentDisabled())
				callback.onFailure("-720", "payment disabled", null);
			else
			{
				JSONObject products;
				try {
					// A parse failure answers -800 and returns before any store is contacted.
					products = new JSONObject(jsonProducts);
				}
				catch (JSONException e) {
					callback.onFailure("-800", "invalid json in native interface", new JSONObject());
					return;
				}
				
				Log.d("libpatisdk", "retrieveCashProducts test-5");
					
				Pati.MARKET market = Pati.getInstance().getMarketEnum();
				switch(market)
				{
					case GOOGLE:
						{
							Log.d("libpatisdk", "retrieveCashProducts test-6");
							
							IAPGooglePlay.getInstance().getCashProducts(Pati.getInstance().getContext(), products, callback);
							
							Log.d("libpatisdk", "retrieveCashProducts test-7");
						}
						break;
						
					case NSTORE:
						{
							IAPNaver.getInstance().requestProductInfos(products, callback);
						}
						break;
						
					// For TSTORE the parsed request is sent back as the success result, with no
					// store lookup.
					case TSTORE:
						callback.onSuccess(products);
						break;
						
					case KAKAO:
						Pati.getKakaoInstance().retrieveCashProducts(products, callback);
						break;
						
					// A market outside the four cases answers -999 with an empty otherInfos.
					default:
						{
							Log.d("libpatisdk", "retrieveCashProducts test-8");
							
							callback.onFailure("-999", "unknown exception in native interface", new JSONObject());
							
							Log.d("libpatisdk", "retrieveCashProducts test-9");
						}
						break;
				}
				
				Log.d("libpatisdk", "retrieveCashProducts test-10");
			}
		}
		
		/**
		 * Installs the result callback for cbResult and tells the current market it is ready. If a
		 * callback was already installed, its stored native ID is released first.
		 */
		public static void setPurchaseResultCallback(final int cbResult)
		{
			if (_purchaseResultCallback != null)
			{
				// The old callback is cleared before its ID is released, so a result cannot reach
				// the old ID while the swap is in progress.
				_purchaseResultCallback = null;
				NativeSupport.UnregisterNativeCallbackTS(_purchaseResultCallbackNativeID);
			}
			
			// Wraps each outcome as {"success":bool,"result":obj}. It never releases cbResult, so
			// one ID receives every later purchase result until it is replaced.
			_purchaseResultCallback = new Callback.PurchaseCashProductResult() {
				public void onResult(boolean isSuccess, JSONObject result) {
					try {
						// A null result is routed to the catch block, which sends the fixed -800
						// payload.
						if (result == null)
							throw new JSONException("");
						
						JSONObject json = new JSONObject();
						json.put("success", isSuccess);
						json.put("result", result);
						
						NativeSupport.CallNativeTS(cbResult, json.toString());
					} catch (JSONException e) {
						NativeSupport.CallNativeTS(cbResult, "{ \"success\":false, \"result\":{ \"code\":\"-800\", \"msg\":\"invalid JSON Exception.\" } }");
					}
				}
			};
			
			// While payments are disabled the callback stays installed and the ID is stored, so
			// -720 reaches cbResult at once. purchaseCashProduct will also refuse with -720.
			if (Pati.getInstance().isPaymentDisabled())
			{
				_purchaseResultCallbackNativeID = cbResult;
				callPurchaseResultFailure("-720", "payment disabled");
			}
			else
			{
				Pati.MARKET market = Pati.getInstance().getMarketEnum();
				switch(market)
				{
					// The callback is already in place when onCallbackReady runs and it holds
					// cbResult directly, so anything the store passes back reaches the right ID.
					// The field is only needed for the later release.
					case GOOGLE:
						IAPGooglePlay.onCallbackReady();
						_purchaseResultCallbackNativeID = cbResult;
						break;
						
					case NSTORE:
						IAPNaver.onCallbackReady();
						_purchaseResultCallbackNativeID = cbResult;
						break;
						
					case TSTORE:
						IAPTstore.onCallbackReady();
						_purchaseResultCallbackNativeID = cbResult;
						break;
						
					case KAKAO:
						Pati.getKakaoInstance().onPurchaseCallbackReady();
						_purchaseResultCallbackNativeID = cbResult;
						break;
						
					// Without a known market, -713 goes out through the new callback. Then the ID
					// is released and the callback is cleared, so later purchases get -712.
					default:
						callPurchaseResultFailure("-713", "can't found market. payment unavailable.");
						NativeSupport.UnregisterNativeCallbackTS(cbResult);
						_purchaseResultCallback = null;
						break;
				}
			}
		}
		
		/**
		 * Starts a purchase. A completed purchase is reported through the installed result
		 * callback, and cbFailure only carries failures reported to the callback built here.
		 */
		public static void purchaseCashProduct(final String productID, final String platformSerial, final int cbFailure)
		{
			// Uses the same string-code envelope as retrieveCashProducts. There is only one ID
			// here, and it is released after the failure is sent.
			Callback.PurchaseCashProductFailure callback = new Callback.PurchaseCashProductFailure() {
				public void onFailure(String errorCode, String errorMsg, JSONObject otherInfos) {
					if (otherInfos == null)
						otherInfos = new JSONObject();
					
					NativeSupport.CallNativeTS(cbFailure, String.format("{ \"errorCode\":\"%s\", \"errorMsg\":%s, \"otherInfos\":%s }", errorCode, JSONObject.quote(errorMsg), otherInfos.toString()));
					NativeSupport.UnregisterNativeCallbackTS(cbFailure);
				}
			};
			
			// The disabled flag is checked before the callback, so with payments off the answer is
			// -720 even if no callback is installed.
			if (Pati.getInstance().isPaymentDisabled())
				callback.onFailure("-720", "payment disabled", null);
			else if (_purchaseResultCallback == null)
				callback.onFailure("-712", "purchase callback must be settled", null);
			else {
				Pati.MARKET market = Pati.getInstance().getMarketEnum();
				switch(market)
				{
					case GOOGLE:
						// GOOGLE and KAKAO receive the failure callback, which releases cbFailure
						// when it fires.
						IAPGooglePlay.getInstance().purchaseProduct(productID, platformSerial, callback);
						break;
						
					case NSTORE:
						IAPNaver.getInstance().requestPayment(90002, productID, platformSerial);
						// This store answers through the purchase result callback alone, so the
						// failure ID is released here.
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						break;
						
					case TSTORE:
						IAPTstore.getInstance().requestPayment(productID, platformSerial);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						break;
						
					case KAKAO:
						Pati.getKakaoInstance().requestPayment(productID, platformSerial, callback);
						break;
						
					default:
						break;
				}
			}
		}
		
		/**
		 * Posts the purchase data to "/c/<gameId>/payment/validate/<apiPath>" on a pool thread.
		 * For example, gameId 12 and apiPath "abc" give "/c/12/payment/validate/abc". The server
		 * response becomes the purchase result.
		 */
		public static void validatePurchase(JSONObject jsonObj, String apiPath)
		{
			ThreadPool.execute(new HttpRequest("/c/"+String.valueOf(Pati.getInstance().getGameId())+"/payment/validate/"+apiPath, true, jsonObj, true) {
				@Override
				public void onSuccess(JSONObject result) {
					// The market is read when the response arrives, not when the request was sent.
					Pati.MARKET market = Pati.getInstance().getMarketEnum();
					switch(market)
					{
						case GOOGLE:
							{
								// The token is consumed before state is checked, so it is consumed
								// whether validation succeeded or not. token and sn are removed so
								// native code never receives them, and removing an absent key does
								// nothing.
								if (result.has("token"))
									IAPGooglePlay.getInstance().consumeProduct(result.optString("token"));
								result.remove("token");
								result.remove("sn");
								
								// optString gives "" when state is missing, so a response without
								// state counts as failure. It is reported as -713 with the
								// remaining result JSON as its message.
								if (result.optString("state").equals("success"))
									NativePayment.callPurchaseResultSuccess(result);
								else
									NativePayment.callPurchaseResultFailure("-713", result.toString());
							}
							break;
							
						case NSTORE:
							{
								// NSTORE follows the same steps with paymentseq as the key to
								// consume.
								if (result.has("paymentseq"))
									IAPNaver.getInstance().consumePurchase(result.optString("paymentseq"));
								result.remove("paymentseq");
								result.remove("sn");
								
								if (result.optString("state").equals("success"))
									NativePayment.callPurchaseResultSuccess(result);
								else
									NativePayment.callPurchaseResultFailure("-713", result.toString());
							}
							break;
							
						case TSTORE:
							{
								// The pending serial is cleared by sn. optString passes "" when sn
								// is absent.
								IAPTstore.getInstance().removePendingPurchaseSerial(result.optString("sn"));
								result.remove("sn");
								
								if (result.optString("state").equals("success"))
									NativePayment.callPurchaseResultSuccess(result);
								else
									NativePayment.callPurchaseResultFailure("-713", result.toString());
							}
							break;
							
						// Other markets, KAKAO included, produce no purchase result from a
						// successful response.
						default:
							break;
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMsg, JSONObject otherInfos) {
					Log.e("libpatisdk", "[PATI] Inapp Purchase failed. code : " + String.valueOf(errorCode) + ", msg : " + errorMsg);
					NativePayment.callPurchaseResultFailure(String.valueOf(errorCode), errorMsg);
				}
				
			});
		}
		
		/**
		 * Holds a purchase data string and its signature, both set once in the constructor and
		 * exposed only through the getters.
		 */
		public static class PurchaseResult
		{
			private String _data, _signature;
			
			public PurchaseResult(String data, String signature)
			{
				_data = data;
				_signature = signature;
			}
			public String getData()
			{
				return _data;
			}
			public String getSignature()
			{
				return _signature;
			}
		}
	}
	
	public static class NativeHttpRequest
	{
		/**
		 * Points both HttpRequest and the message routing service at the same test host, so they
		 * are switched together.
		 */
		public static void setTestMode(String testHost)
		{
			HttpRequest.setTestMode(testHost);
			MessageRoutingService.setTestMode(testHost);
		}
		
		/**
		 * This and the next two methods are static pass-throughs to HttpRequest, and nothing is
		 * stored in this class.
		 */
		public static void setClientKey(String clientKey)
		{
			HttpRequest.setClientKey(clientKey);
		}
		
		public static void setSessionCookie(String cookie)
		{
			HttpRequest.setSessionCookie(cookie);
		}
		
		public static void clearCookie()
		{
			HttpRequest.clearCookie();
		}
		
		/**
		 * Posts a JSON request on a pool thread and answers once on cbSuccess or cbFailure,
		 * releasing both IDs in every path.
		 */
		public static void postRequestJSON(String api, String jsonParam, boolean supportDuplicated, final int cbSuccess, final int cbFailure)
		{
			try {
				// The JSON is parsed on the calling thread. If it is invalid, -800 is sent and no
				// request is queued.
				JSONObject request = new JSONObject(jsonParam);
				ThreadPool.execute(new HttpRequest(api, true, request, supportDuplicated) {
					@Override
					public void onSuccess(JSONObject result) {
						// A null result reaches native code as an empty string rather than "null".
						if (result != null)
							NativeSupport.CallNativeTS(cbSuccess, result.toString());
						else
							NativeSupport.CallNativeTS(cbSuccess, "");
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}

					@Override
					public void onFailure(int errorCode, String errorMsg, JSONObject otherInfos) {
						// HTTP failures use the numeric-code envelope from CallNativeFailure, with
						// the server's otherInfos when it has one.
						NativeSupport.CallNativeFailure(cbFailure, errorCode, errorMsg, otherInfos);
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}
				});
			} catch (JSONException e) {
				NativeSupport.CallNativeJSONException(cbFailure);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
		}
		/**
		 * Same flow as postRequestJSON. Both the request JSON and the file map JSON must parse,
		 * and if either fails the answer is -800 before any request is made.
		 */
		public static void postRequestJSONWithFiles(String api, String jsonParam, String fileDicJSON, boolean supportDuplicated, final int cbSuccess, final int cbFailure)
		{
			try {
				JSONObject request = new JSONObject(jsonParam);
				JSONObject fileDic = new JSONObject(fileDicJSON);
				ThreadPool.execute(new HttpRequest(api, true, request, fileDic, supportDuplicated) {
					@Override
					public void onSuccess(JSONObject result) {
						if (result != null)
							NativeSupport.CallNativeTS(cbSuccess, result.toString());
						else
							NativeSupport.CallNativeTS(cbSuccess, "");
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}

					@Override
					public void onFailure(int errorCode, String errorMsg, JSONObject otherInfos) {
						NativeSupport.CallNativeFailure(cbFailure, errorCode, errorMsg, otherInfos);
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}
				});
			} catch (JSONException e) {
				NativeSupport.CallNativeJSONException(cbFailure);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
		}
	}
	
	/**
	 * Edits collect in one static editor until save commits them. get and contain read the stored
	 * preferences directly, so values set but not yet saved are not visible to them.
	 */
	public static class NativeSharedPreferences
	{
		/**
		 * The pending editor shared by set and remove. It is null when no edits are waiting.
		 */
		private static SharedPreferences.Editor _editor;
		/**
		 * Created on first use after a save, so every edit until the next successful save goes
		 * into the same editor.
		 */
		private static SharedPreferences.Editor openEditor()
		{
			if (_editor == null)
				_editor = Pati.getInstance().getSharedPreferences().edit();
			return _editor;
		}
		
		public static void load()
		{
			Pati.getInstance().loadSharedPreferences();
		}
		/**
		 * For example, set("a","1"), then set("b","2"), then save() commits both in one write and
		 * returns true. Calling save() again with nothing pending returns false.
		 */
		public static boolean save()
		{
			// commit is only reached when an editor exists. If commit fails, the editor is kept,
			// so the same edits are written again on the next save.
			if ((_editor != null) && (_editor.commit()))
			{
				_editor = null;
				return true;
			}
			return false;
		}
		
		/**
		 * Logs the key and returns false if either the Pati instance or its preferences object is
		 * missing.
		 */
		public static boolean contain(String key)
		{
			if (Pati.getInstance() == null)
			{
				Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance. key : " + key);
				return false;
			}
			else if (Pati.getInstance().getSharedPreferences() == null)
			{
				Log.e("libpatisdk", "NativeSharedPref accessed non-loaded Shared Preferences Instance. key : " + key);
				return false;
			}
			return Pati.getInstance().getSharedPreferences().contains(key);
		}
		
		/**
		 * Returns "" rather than defaultValue when Pati is missing. Otherwise it reads committed
		 * values only.
		 */
		public static String get(String key, String defaultValue)
		{
			if (Pati.getInstance() == null)
			{
				Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance.");
				return "";
			}
			SharedPreferences sp = Pati.getInstance().getSharedPreferences();
			return sp.getString(key, defaultValue);
		}
		
		/**
		 * Buffered in the shared editor, so the value is not stored until save succeeds.
		 */
		public static void set(String key, String value)
		{
			if (Pati.getInstance() == null)
			{
				Log.e("libpatisdk", "NativeSharedPref accessed non-initialized Pati Instance.");
				return;
			}
			SharedPreferences.Editor editor = openEditor();
			editor.putString(key, value);
		}
		
		/**
		 * The removal is buffered like set, so contain still reports the key until save.
		 */
		public static void remove(String key)
		{
			if (Pati.getInstance() == null)
			{
				Log.e("libpatisdk", "[PATI] NativeSharedPref accessed non-initialized Pati Instance.");
				return;
			}
			SharedPreferences.Editor editor = openEditor();
			editor.remove(key);
		}
	}
	
	/**
	 * Each action checks for the provider instance. If it is missing, the action answers -700 and
	 * releases both IDs. Otherwise it passes a callback that does the same bookkeeping.
	 */
	public static class NativeGooglePlus
	{
		public static void login(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getGooglePlusInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "google+ instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getGooglePlusInstance().Login(new NativeGooglePlusCallback(cbSuccess, cbFailure));
		}
		public static void logout(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getGooglePlusInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "google+ instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getGooglePlusInstance().Logout(new NativeGooglePlusCallback(cbSuccess, cbFailure));
		}
		public static void unregister(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getGooglePlusInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "google+ instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getGooglePlusInstance().Unregister(new NativeGooglePlusCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * Passes the provider's JSON string through unchanged, then releases both IDs after either
		 * outcome, so each ID gets at most one call.
		 */
		protected static class NativeGooglePlusCallback implements Callback.GooglePlusCallback
		{
			final int _cbSuccess;
			final int _cbFailure;
			
			public NativeGooglePlusCallback(int cbSuccess, int cbFailure)
			{
				_cbSuccess = cbSuccess;
				_cbFailure = cbFailure;
			}
			
			@Override
			public void onGooglePlusCallbackSuccess(String jsonString)
			{
				NativeSupport.CallNativeTS(_cbSuccess, jsonString);
				NativeSupport.UnregisterNativeCallbackTS(_cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(_cbFailure);
			}
			@Override
			public void onGooglePlusCallbackFailure(String jsonString)
			{
				NativeSupport.CallNativeTS(_cbFailure, jsonString);
				NativeSupport.UnregisterNativeCallbackTS(_cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(_cbFailure);
			}
		}
	}

	/**
	 * Same pattern as NativeGooglePlus, with its own provider instance and callback type.
	 */
	public static class NativeNaver
	{
		public static void login(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getNaverInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "naver instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getNaverInstance().login(new NativeNaverCallback(cbSuccess, cbFailure));
		}
		public static void logout(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getNaverInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "naver instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getNaverInstance().logout(new NativeNaverCallback(cbSuccess, cbFailure));
		}
		public static void unregister(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getNaverInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "naver instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getNaverInstance().unregister(new NativeNaverCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * Forwards the provider's string unchanged and releases both IDs after either outcome.
		 */
		protected static class NativeNaverCallback implements Callback.NaverCallback
		{
			final int _cbSuccess;
			final int _cbFailure;
			
			public NativeNaverCallback(int cbSuccess, int cbFailure)
			{
				_cbSuccess = cbSuccess;
				_cbFailure = cbFailure;
			}

			@Override
			public void onNaverCallbackSuccess(String jsonString) {
				NativeSupport.CallNativeTS(_cbSuccess, jsonString);
				NativeSupport.UnregisterNativeCallbackTS(_cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(_cbFailure);
			}
			
			@Override
			public void onNaverCallbackFailure(String jsonString) {
				NativeSupport.CallNativeTS(_cbFailure, jsonString);
				NativeSupport.UnregisterNativeCallbackTS(_cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(_cbFailure);
			}
			
		}
	}
	
	/**
	 * Facebook actions. Most answer -700 when the instance is missing. logout, unregister and
	 * isGrantedPermission take no IDs and just return or log.
	 */
	public static class NativeFacebook
	{
		public static void login(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getFacebookInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "facebook instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getFacebookInstance().login(new FacebookCallback.Login(){

					@Override
					public void onLoginSuccess(String uid, String accessToken, JSONObject fbInfo) {
						try {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("fbid", uid);
							jsonObj.put("fbname", fbInfo.get("fbname"));
							jsonObj.put("fbpic", fbInfo.get("fbpic"));
							jsonObj.put("fbaccess", accessToken);
							
							NativeSupport.CallNativeTS(cbSuccess, jsonObj.toString());
							NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
							NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						} catch (JSONException e) {
							CallNativeJSONException(cbFailure);
							NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
							NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						}
					}

					@Override
					public void onLoginFailure(String errorMsg) {
						NativeSupport.CallNativeFailure(cbFailure, -999,
													   errorMsg, null);
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}
					
				});
		}
		/**
		 * logout and unregister have no callbacks and do nothing when the instance is missing.
		 */
		public static void logout()
		{
			if (Pati.getFacebookInstance() != null)
				Pati.getFacebookInstance().logout();
		}
		public static void unregister()
		{
			if (Pati.getFacebookInstance() != null)
				Pati.getFacebookInstance().unregister();
		}
		/**
		 * Returns false with a warning when the instance is missing, so native code cannot tell
		 * that case from a denied permission.
		 */
		public static boolean isGrantedPermission(String permission)
		{
			if (Pati.getFacebookInstance() == null)
			{
				Log.w("libpatisdk", "facebook instance is not initialized.");
				return false;
			}
			return Pati.getFacebookInstance().isGrantedPermission(permission);
		}
		/**
		 * A failure to fetch permissions answers -714 with the provider's message.
		 */
		public static void getPermissions(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getFacebookInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "facebook instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getFacebookInstance().getPermissions(new FacebookCallback.GetPermissions(){

						@Override
						public void onGetPermissionSuccess(String permissionJson) {
							NativeSupport.CallNativeTS(cbSuccess, permissionJson);
							NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
							NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						}
	
						@Override
						public void onGetPermissionFailure(String errorMsg) {
							NativeSupport.CallNativeFailure(cbFailure, -714,
														   errorMsg, null);
							NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
							NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						}
					
					});
		}
		/**
		 * Success carries no data, only "{}". Failure uses -714, the same as getPermissions.
		 */
		public static void reAskForDeclinedPermission(String permission, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getFacebookInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "facebook instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getFacebookInstance().reAskForDeclinedPermission(permission, new FacebookCallback.ReAskPermission(){

					@Override
					public void onReAskPermissionSuccess() {
						NativeSupport.CallNativeTS(cbSuccess, "{}");
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}
	
					@Override
					public void onReAskPermissionFailure(String errorMsg) {
						NativeSupport.CallNativeFailure(cbFailure, -714,
													   errorMsg, null);
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}
					
				});
		}
		/**
		 * Sends app friend IDs, app friend info and non-app friend info in one object.
		 */
		public static void getFriends(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getFacebookInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "facebook instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getFacebookInstance().getFriend(new FacebookCallback.GetFriends(){

					@Override
					public void onGetFriendsSuccess(JSONObject appFriendsInfo, JSONObject nonAppFriendsInfo) {
						try {
							JSONArray app_fids = new JSONArray();
							Iterator<String> itKeys = appFriendsInfo.keys();
							while(itKeys.hasNext())
							{
								String fid = itKeys.next();
								app_fids.put(fid);
							}
							
							JSONObject result = new JSONObject();
							result.put("app_fids", app_fids);
							result.put("app_finfos", appFriendsInfo);
							result.put("nonapp_finfos", nonAppFriendsInfo);
							
							NativeSupport.CallNativeTS(cbSuccess, result.toString());
							NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
							NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						} catch (JSONException e) {
							NativeSupport.CallNativeJSONException(cbFailure);
							NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
							NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						}
					}

					@Override
					public void onGetFriendsFailure(String errorMsg) {
						NativeSupport.CallNativeTS(cbFailure, errorMsg);
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}
					
				});
		}
		/**
		 * Opens a request dialog for the receivers given as a JSON object in recvrIDs and answers
		 * once on either ID.
		 */
		public static void requestWithRequestDialog(String recvrIDs, String msg, String title, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getFacebookInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "facebook instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
			{
				// An unparsable recvrIDs is only logged, and jsonParams stays null when passed on.
				JSONObject jsonParams = null;
				try {
					jsonParams = new JSONObject(recvrIDs);
				} catch (JSONException e) {
					Log.e("libpatisdk", "[PATI] Invalid json params");
				}
				
				Pati.getFacebookInstance().requestByDialog(jsonParams, title, msg, new Callback.FacebookDialogAction() {
					@Override
					public void onFacebookDialogActionSuccess(String id) {
						NativeSupport.CallNativeTS(cbSuccess, id);
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}
	
					@Override
					public void onFacebookDialogActionFailure(boolean userCanceled, String errorMsg) {
						if (userCanceled)
							NativeSupport.CallNativeTS(cbFailure, "user canceled request");
						else
							NativeSupport.CallNativeTS(cbFailure, "error sending request");
						NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
						NativeSupport.UnregisterNativeCallbackTS(cbFailure);
					}
				});
			}
		}
		/**
		 * Feed dialog with the same success and failure payloads as requestWithRequestDialog.
		 */
		public static void feedWithFeedDialog(String feeds, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getFacebookInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
											   "facebook instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
			{
				try {
					Pati.getFacebookInstance().publishFeedByDialog(new JSONObject(feeds), new Callback.FacebookDialogAction() {
						@Override
						public void onFacebookDialogActionSuccess(String id) {
							NativeSupport.CallNativeTS(cbSuccess, id);
							NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
							NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						}
		
						@Override
						public void onFacebookDialogActionFailure(boolean userCanceled, String errorMsg) {
							if (userCanceled)
								NativeSupport.CallNativeTS(cbFailure, "user canceled request");
							else
								NativeSupport.CallNativeTS(cbFailure, "error sending request");
							NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
							NativeSupport.UnregisterNativeCallbackTS(cbFailure);
						}
					});
				} catch (JSONException e) {
					// If the feed JSON does not parse, a plain-text message is sent and no dialog
					// opens.
					NativeSupport.CallNativeTS(cbFailure, "Invalid json params");
					NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
					NativeSupport.UnregisterNativeCallbackTS(cbFailure);
				}
			}
		}
	}

	/**
	 * Kakao actions. Each checks for the instance, answers -700 and releases both IDs when it is
	 * missing, and otherwise passes a NativeKakaoCallback that releases both after one outcome.
	 */
	public static class NativeKakao
	{
		/**
		 * Returns whatever the Pati instance reports. initKakao_v1 sets up the V1 variant that
		 * later methods detect through isKakaoV1.
		 */
		public static boolean initKakao(String kakaoAppKey, String kakaoClientSecret)
		{
			return Pati.getInstance().initKakao(kakaoAppKey, kakaoClientSecret);
		}
		
		public static boolean initKakao_v1(String kakaoAppKey, String kakaoClientSecret)
		{
			return Pati.getInstance().initKakao_v1(kakaoAppKey, kakaoClientSecret);
		}
		
		public static void login(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getKakaoInstance().login(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		public static void logout(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getKakaoInstance().logout(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		public static void unregister(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getKakaoInstance().unregister(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		public static void getFriends(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getKakaoInstance().getFriends(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		public static void getChatRooms(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getKakaoInstance().getChatRooms(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		public static void sendInvite(String receiptUser, String templateId, String receiver_nick, String executeUrl, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
			{
				// The meta map carries receiver_nick under "sender_nick" and executeUrl under
				// "executeurl".
				HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
				linkMessageMetaInfo.put("sender_nick", receiver_nick);
				linkMessageMetaInfo.put("executeurl", executeUrl);
				Pati.getKakaoInstance().sendLinkMessage(receiptUser, templateId, linkMessageMetaInfo, new NativeKakaoCallback(cbSuccess, cbFailure));
			}
		}
		public static void sendInviteWithSupportedOS(String extras, String templateId, String executeParams, String receiver_nick, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
			{
				// An empty meta map is passed, and the string arguments go to the instance as
				// given.
				HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
				Pati.getKakaoInstance().sendInviteWithSupportedOS(extras, templateId, executeParams, linkMessageMetaInfo, new NativeKakaoCallback(cbSuccess, cbFailure));
			}
		}
		public static void sendMessageWithImage(String receiverID, String msg, String imgPath, String templateId, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
			{
				HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
				// The V1 path sends msg and the image through sendLinkMessage. Other instances
				// receive the image path instead.
				if (Pati.getKakaoInstance().isKakaoV1())
				{
					linkMessageMetaInfo.put("message", msg);
					if (imgPath != null && (!imgPath.isEmpty()))
						linkMessageMetaInfo.put("image", BitmapFactory.decodeFile(imgPath));
					Pati.getKakaoInstance().sendLinkMessage(receiverID, templateId, linkMessageMetaInfo, new NativeKakaoCallback(cbSuccess, cbFailure));
				}
				else
				{
					// On this path msg is not passed on, and the meta map is empty.
					Pati.getKakaoInstance().sendMessageWithImage(receiverID, templateId, imgPath, linkMessageMetaInfo, new NativeKakaoCallback(cbSuccess, cbFailure));
				}
			}
		}
		/**
		 * Reads receiver, templateId, msg, imagePath and an optional tag object from one JSON
		 * string. Missing strings default to "".
		 */
		public static void sendTagMessageWithImage(String encodeJSON, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else {
				try {
					JSONObject json = new JSONObject(encodeJSON);
					String receipt_nick = json.optString("receiver","");
					String templateId = json.optString("templateId","");
					
					HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
					linkMessageMetaInfo.put("message", json.optString("msg",""));
					String imgPath = json.optString("imagePath","");
					if (imgPath != null && (!imgPath.isEmpty()))
					{
						linkMessageMetaInfo.put("image",BitmapFactory.decodeFile(imgPath));
					}
					
					// Tag entries are added after message and image, so a tag named "message"
					// replaces the msg text. For example, {"tag":{"lv":"3"}} adds "lv" mapped to
					// "3".
					if (json.opt("tag") != null)
					{
						JSONObject obj = json.getJSONObject("tag");
						for (int i = 0 ; i < obj.length() ; i++)
						{
							String k = obj.names().getString(i);
							String v = obj.getString(k);
							linkMessageMetaInfo.put(k, v);
						}
					}
					
					if (Pati.getKakaoInstance().isKakaoV1())
					{
						Pati.getKakaoInstance().sendLinkMessage(receipt_nick, templateId, linkMessageMetaInfo, new NativeKakaoCallback(cbSuccess, cbFailure));
					}
					else {
						// A non-V1 instance gets no send. Failure is reported with an empty
						// payload and both IDs are released.
						new NativeKakaoCallback(cbSuccess, cbFailure).onKakaoCallbackFailure("");
					}
				} catch (JSONException e) {
					// Invalid JSON, including a tag value that is not an object, answers -500.
					NativeSupport.CallNativeFailure(cbFailure, -500, "invalid json in kakao", null);
					NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
					NativeSupport.UnregisterNativeCallbackTS(cbFailure);
				}
			}
		}
		/**
		 * jsonMetaInfo is parsed only for a V1 instance, so malformed metadata only gives -500
		 * there. Other instances get an empty map.
		 */
		public static void sendLinkMessage(String receiptUserNick, String templateId, String jsonMetaInfo, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
			{
				try {
					HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();
					if (Pati.getKakaoInstance().isKakaoV1())
					{
						JSONObject metaInfo = new JSONObject(jsonMetaInfo);
						
						String imgPath = metaInfo.optString("imagePath", "");
						if (imgPath != null && (!imgPath.isEmpty()))
							linkMessageMetaInfo.put("image", BitmapFactory.decodeFile(imgPath));
						
						String executeurl = metaInfo.optString("executeurl", "");
						if (executeurl != null && (!executeurl.isEmpty()))
							linkMessageMetaInfo.put("executeurl", executeurl);
						
						// optJSONObject gives null when tag is absent or is not an object, and in
						// that case no tag entries are copied.
						JSONObject tag = metaInfo.optJSONObject("tag");
						if (tag != null)
						{
							Iterator<String> keys = tag.keys();
							while(keys.hasNext())
							{
								String k = keys.next();
								String v = tag.getString(k);
								linkMessageMetaInfo.put(k, v);
							}
						}	
					}
					Pati.getKakaoInstance().sendLinkMessage(receiptUserNick, templateId, linkMessageMetaInfo, new NativeKakaoCallback(cbSuccess, cbFailure));
				} catch (JSONException e) {
					NativeSupport.CallNativeFailure(cbFailure, -500, "invalid json in kakao", null);
					NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
					NativeSupport.UnregisterNativeCallbackTS(cbFailure);
				}
			}
		}
		/**
		 * The metadata JSON string is passed on without being parsed here.
		 */
		public static void sendMessageToChatRoom(String id, String templateId, String jsonMetaInfo, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getKakaoInstance().sendMessageToChatRoom(id, templateId, jsonMetaInfo, new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		public static void postKakaoStory(String urlOfImage, String contents, final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getKakaoInstance().postKakaoStory(urlOfImage, contents, new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		
		public static void showKakaoMessageBlockDialog(final int cbSuccess, final int cbFailure)
		{
			if (Pati.getKakaoInstance() == null)
			{
				NativeSupport.CallNativeFailure(cbFailure, -700,
					   						   "kakao instance is not initialized.", null);
				NativeSupport.UnregisterNativeCallbackTS(cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(cbFailure);
			}
			else
				Pati.getKakaoInstance().showKakaoMessageBlockDialog(new NativeKakaoCallback(cbSuccess, cbFailure));
		}
		
		/**
		 * Forwards the instance's string unchanged to one ID and then releases both.
		 * sendTagMessageWithImage also calls this directly to report its non-V1 failure.
		 */
		protected static class NativeKakaoCallback implements Callback.KakaoCallback
		{
			final int _cbSuccess;
			final int _cbFailure;
			
			public NativeKakaoCallback(int cbSuccess, int cbFailure)
			{
				_cbSuccess = cbSuccess;
				_cbFailure = cbFailure;
			}

			@Override
			public void onKakaoCallbackSuccess(String jsonString) {
				NativeSupport.CallNativeTS(_cbSuccess, jsonString);
				NativeSupport.UnregisterNativeCallbackTS(_cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(_cbFailure);
			}
			
			@Override
			public void onKakaoCallbackFailure(String jsonString) {
				NativeSupport.CallNativeTS(_cbFailure, jsonString);
				NativeSupport.UnregisterNativeCallbackTS(_cbSuccess);
				NativeSupport.UnregisterNativeCallbackTS(_cbFailure);
			}
		}
	}

	/**
	 * Implemented in native code and not synchronized itself. Callers here go through CallNativeTS
	 * and UnregisterNativeCallbackTS so that these run under _nativeLock.
	 */
	protected native static void CallNative(int id, String jsonArgs);
	protected native static void UnregisterNativeCallback(int id);
}
