/*
 * Defines the version-independent contract for a Kakao SDK binding: login and logout, friends,
 * link and chat messages, story posting, cash products, and the host activity's lifecycle events,
 * each reporting back through a type from Callback. A subclass gives its version string through
 * getVersion, and isKakaoV1 and isKakaoV2 are derived from that string, so callers can branch on
 * the version without casting. The lifecycle methods are abstract, so each subclass decides what
 * the activity's events mean for its SDK.
 */
package com.ixberel.api;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class KakaoAPIVersionAdapter {
	/**
	 * Kept from construction; KakaoAPI_v1 casts it to Activity for login and story posting, so
	 * those calls throw ClassCastException if it is not an Activity.
	 */
	protected Context _context = null;
	public abstract void login(Callback.KakaoCallback callback);
	public abstract void login(boolean allowRenewal, Callback.KakaoCallback callback);
	public abstract void logout(Callback.KakaoCallback callback);
	public abstract void unregister(Callback.KakaoCallback callback);
	public abstract void getFriends(Callback.KakaoCallback callback);
	public abstract void sendLinkMessage(String receiverID, String templateId
			, HashMap<String, Object> linkMessageMetaInfo, Callback.KakaoCallback callback);
	public abstract void postKakaoStory(String imgPath, String message, Callback.KakaoCallback callback);    
	public abstract String getVersion();
	public abstract void requestPayment(String user_pid, String serialNum, Callback.PurchaseCashProductFailure purchaseCashProductFailureCallback);
	public abstract void retrieveCashProducts(JSONObject products, Callback.GetCashProducts getCashProductsCallback);
	public abstract void onPurchaseCallbackReady(); 
	public abstract void sendInviteWithSupportedOS(String receiverID, String templateId, String extraParam, HashMap<String, Object> templateArgument, Callback.KakaoCallback callback);
    public abstract void sendMessageWithImage(String receiverID, String templateId, String imagePath, HashMap<String, Object> templateArgument, Callback.KakaoCallback callback);    
	public abstract void sendMessageToChatRoom(String chatId, String templateId, String jsonMetaInfo, Callback.KakaoCallback callback);    
	public abstract void getChatRooms(Callback.KakaoCallback callback);    
	public abstract void showKakaoMessageBlockDialog(Callback.KakaoCallback callback);
	
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onStop();
	public abstract void onDestroy();
	
	/**
	 * An exact string comparison, so a version such as "1.0" counts as neither V1 nor V2.
	 */
	public boolean isKakaoV1() {
		return getVersion().equals("1");
	}
	public boolean isKakaoV2() {
		return getVersion().equals("2");
	}
	/**
	 * Only the context is stored here; a subclass uses the client ID and secret for its own SDK
	 * setup.
	 */
	public KakaoAPIVersionAdapter(Context context, String clientID, String clientSecret) {
		_context = context;
	}

}
