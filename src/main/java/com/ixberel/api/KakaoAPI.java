/*
 * Adapts the Kakao game SDK to the KakaoAPIVersionAdapter interface. Each public method runs SDK
 * requests and answers a Callback.KakaoCallback with a JSON string, or with a status/message JSON
 * on failure. Login is a chain of calls: login opens the session, the session callback calls
 * showAgree, and showAgree stores push flags and calls requestMe, which may sign the user up and
 * loop back to showAgree before it builds the user result. getFriends and getChatRooms fill the
 * _friendInfo and _chatRoomInfo caches, and the send methods look their receivers up there, so a
 * listing call must succeed before the matching send call. Payments start PaymentActivity and come
 * back through onActivityResult.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.friends.response.FriendsResponse;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.game.GameAPI;
import com.kakao.game.GameMultichatContext;
import com.kakao.game.InvitableFriendContext;
import com.kakao.game.RegisteredFriendContext;
import com.kakao.gameshop.PaymentActivity;
import com.kakao.kakaotalk.ChatFilterBuilder;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.ChatListResponse;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.kakaotalk.response.model.ChatInfo;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.SystemInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoAPI extends KakaoAPIVersionAdapter {
    /**
     * The caller of the login in progress, or null when none is running. login sets it, and either
     * CallLoginFailure or the final profile step clears it. While it is set, a second login fails
     * with -718, and onSessionOpened starts the agreement step only when it is non-null.
     */
    private Callback.KakaoCallback  _curLoginCallback;
    /**
     * Friends from the last successful getFriends, keyed by the id buildFriendsInfoArray chooses
     * for each friend. sendLinkMessage, sendInviteWithSupportedOS and sendMessageWithImage resolve
     * their receiver id against this map.
     */
    private HashMap<String, FriendInfo> _friendInfo = new HashMap<>();
    /**
     * Chat rooms from the last successful getChatRooms, keyed by the chat id as a decimal string.
     * It stays null until that call succeeds, and sendMessageToChatRoom reports that state as
     * -999.
     */
    private HashMap<String, ChatInfo> _chatRoomInfo;
    /**
     * Maps each product key of the last retrieveCashProducts input to its "productid" string; each
     * call builds a new map.
     */
    private HashMap<String, String> _cashProducts;
    /**
     * Kept in a field so that onDestroy can remove the same instance the constructor added to the
     * current session.
     */
    private ISessionCallback _sessionCallback;
    private final int RESULT_CODE_PAYMENT_SUCCESS = 86;
    private final int RESULT_CODE_PAYMENT_FAIL = 87;

    /**
     * Initialises the SDK, then builds and registers the session callback; the login chain only
     * starts once that callback is on the current session. The _context set by the superclass must
     * be an Activity, because nearly every method here casts it to one.
     */
    public KakaoAPI(Context context, String clientID, String clientSecret) {
        super(context, clientID, clientSecret);

        // init kakao
        KakaoSDK.init(new KakaoAdapter(){
            @Override
            public ISessionConfig getSessionConfig() {
                // Sign-in is limited to the KakaoTalk auth type, the same type login passes to
                // Session.open. The config also turns secure mode on, the webview timer off, uses
                // individual approval and saves form data.
                return new ISessionConfig() {
                    @Override
                    public AuthType[] getAuthTypes() {
                        return new AuthType[]{AuthType.KAKAO_TALK};
                    }

                    @Override
                    public boolean isUsingWebviewTimer() {
                        return false;
                    }

                    @Override
                    public boolean isSecureMode() {
                        return true;
                    }

                    @Override
                    public ApprovalType getApprovalType() {
                        return ApprovalType.INDIVIDUAL;
                    }

                    @Override
                    public boolean isSaveFormData() {
                        return true;
                    }
                };
            }

            @Override
            public IApplicationConfig getApplicationConfig() {
                return new IApplicationConfig() {
                    @Override
                    public Context getApplicationContext() {
                        // The SDK gets the context held by the superclass as its application
                        // context.
                        return _context;
                    }
                };
            }
        });


        // This callback is registered on the shared current session and stays there until
        // onDestroy removes it; forgetting that call leaves this instance receiving session
        // events.
        _sessionCallback = new ISessionCallback() {

            // Entry point of the login chain once the session is open. A session event that
            // arrives while no login is pending is ignored.
            @Override
            public void onSessionOpened() {
                if (_curLoginCallback != null) {
                    showAgree();
                }
            }

            @Override
            public void onSessionOpenFailed(KakaoException exception) {
                // The failure text falls back to an empty string when the exception or its message
                // is null, so the JSON sent to the caller always has a message string.
                String msg = "";
                if (exception != null) {
                    if (exception.getMessage() == null) {
                        msg = "";
                    } else {
                        msg = exception.getMessage();
                    }
                }
                Log.e("libpatisdk", "session open failed : " + msg);
                // Fails the pending login with -711 and clears it; when no login is pending, only
                // the log line remains.
                CallLoginFailure(-711, msg);
            }
        };
        Session.getCurrentSession().addCallback(_sessionCallback);
    }

    @Override
    public String getVersion() {
        return "2";
    }

    /**
     * Pause, resume and stop need no work here; of the lifecycle hooks, only onDestroy unregisters
     * anything.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        Session.getCurrentSession().removeCallback(_sessionCallback);
    }

    /**
     * Routes activity results: the game-shop request code goes to purchase validation, and every
     * other result goes to the session so that a login activity can report back to it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase Callback
        if (requestCode == 2001) {
            // resultCode and data are not read for the payment screen. Validation is started with
            // an empty JSON object under the "kakaogshop" tag, the same call
            // onPurchaseCallbackReady makes.
            NativeSupport.NativePayment.validatePurchase(new JSONObject(), "kakaogshop");
        }
        else {
            Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends {"status": code, "message": message} to callback. If building that JSON throws, a
     * fixed text with errorCode -500 in errorCode/errorMsg form is sent instead, so receivers must
     * accept both shapes. callback must not be null.
     */
    private void CallFailure(Callback.KakaoCallback callback, int code, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", code);
            json.put("message", message);
            callback.onKakaoCallbackFailure(json.toString());
        } catch (JSONException e) {
            callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
        }

    }

    /**
     * Fails the pending login and clears it, which lets the next login call go ahead instead of
     * getting -718. When no login is pending it does nothing, so a later failure from another step
     * of the chain is dropped.
     */
    private void CallLoginFailure(int code, String message){
        if(_curLoginCallback!=null) {
            CallFailure(_curLoginCallback, code, message);
            _curLoginCallback = null;
        }
    }

    /**
     * Shows the SDK agreement view on _context and, on success, copies two agreement answers into
     * shared preferences before it continues to requestMe. It is reached from onSessionOpened and
     * again after each successful sign-up in requestMe.
     */
    private void showAgree() {
        GameAPI.requestShowAgreementView((Activity)_context,
            new ResponseCallback<Map<String, String>>() {
                @Override
                public void onFailure(ErrorResult errorResult) {
                    String message = "failed to show agreement. msg=" + errorResult;
                    Log.d("libpatisdk", message);
                    CallLoginFailure(errorResult.getErrorCode(),errorResult.getErrorMessage());
                }
                @Override
                public void onSuccess(Map<String, String> agreementMap) {
                    // A null agreement map skips the storing, but requestMe still runs below.
                    if(agreementMap!=null) {
                        for(Map.Entry<String,String> entry:agreementMap.entrySet()){
                            String elem = entry.getKey();
                            // Only the keys "N002" and "N003" are stored, under PushServiceEnabled
                            // and AllowNightPush; any other key is ignored.
                            if(elem.equals("N002")){
                                String push_enable = "false";
                                // The comparison is exact and case-sensitive: "y" stores "true",
                                // while "Y", "n" or any other value stores "false".
                                if(entry.getValue().equals("y")) {
                                    push_enable = "true";
                                }
                                // commit() writes synchronously, so the flag is saved before
                                // requestMe starts.
                                SharedPreferences.Editor editor = Pati.getInstance().getSharedPreferences().edit();
                                editor.putString("PushServiceEnabled", push_enable);
                                editor.commit();
                            } else if(elem.equals("N003")) {
                                String night_push_enable = "false";
                                if(entry.getValue().equals("y")) {
                                    night_push_enable = "true";
                                }
                                SharedPreferences.Editor editor = Pati.getInstance().getSharedPreferences().edit();
                                editor.putString("AllowNightPush", night_push_enable);
                                editor.commit();
                            }
                        }
                    }
                    // Continues the login chain; the pending callback stays set until requestMe
                    // ends it.
                    requestMe();
                }
            }
        );
    }

    /**
     * Fetches the game user profile and then the talk profile, and combines both into the login
     * result {"accesstoken", "ktheader", "userinfo": {nickname, user_id, user_uuid, user_game_id,
     * profile_image_url, msg_blocked}}. Every failure path goes through CallLoginFailure with the
     * SDK's code and message.
     */
    private void requestMe () {
        UserManagement.requestMe(new MeResponseCallback() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                String message = "failed to get user info. msg=" + errorResult;
                Log.d("libpatisdk", message);
                CallLoginFailure(errorResult.getErrorCode(),errorResult.getErrorMessage());
            }
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                String message = "failed to request me kakao game. session closed : " + errorResult.getErrorMessage();
                Log.e("libpatisdk", message);
                CallLoginFailure(errorResult.getErrorCode(),errorResult.getErrorMessage());
            }
            @Override
            public void onNotSignedUp() {
                // A user who is not signed up is signed up here and sent through showAgree again,
                // which calls requestMe once more. _curLoginCallback stays set for this whole
                // loop.
                GameAPI.requestSignUp(new ApiResponseCallback<Long>() {
                    @Override
                    public void onSessionClosed(ErrorResult errorResult) {
                        String message = "failed to signed up kakao game. session closed : " + errorResult.getErrorMessage();
                        Log.e("libpatisdk", message);
                        CallLoginFailure(errorResult.getErrorCode(),errorResult.getErrorMessage());
                    }
                    @Override
                    public void onNotSignedUp() {
                        String message = "failed to signed up kakao game";
                        Log.e("libpatisdk", message);
                        // A sign-up that reports "not signed up" again ends the login with -999
                        // rather than looping.
                        CallLoginFailure(-999, message);
                    }
                    @Override
                    public void onSuccess(Long userId) {
                        showAgree();
                    }
                }, null);
            }
            @Override
            public void onSuccess(final UserProfile gameUserProfile) {
                GameAPI.requestTalkProfile(new TalkResponseCallback<KakaoTalkProfile>() {
                    @Override
                    public void onFailure(ErrorResult errorResult) {
                        String message = "failed to get user info. msg=" + errorResult;
                        Log.d("libpatisdk", message);
                        CallLoginFailure(errorResult.getErrorCode(),errorResult.getErrorMessage());
                    }
                    @Override
                    public void onSessionClosed(ErrorResult errorResult) {
                        String message = "failed to request me kakao game. session closed : " + errorResult.getErrorMessage();
                        Log.e("libpatisdk", message);
                        CallLoginFailure(errorResult.getErrorCode(),errorResult.getErrorMessage());
                    }
                    @Override
                    public void onSuccess(KakaoTalkProfile result) {
                        try {
                            JSONObject userinfo = new JSONObject();
                            userinfo.put("nickname", result.getNickName());
                            // The ids are written as decimal strings, not JSON numbers; for
                            // example, a service user id of 12345 becomes "12345".
                            userinfo.put("user_id", String.valueOf(gameUserProfile.getServiceUserId()));
                            userinfo.put("user_uuid", gameUserProfile.getUUID());
                            userinfo.put("user_game_id", String.valueOf(gameUserProfile.getId()));
                            userinfo.put("profile_image_url", result.getProfileImageUrl());
                            // msg_blocked is taken from the profile properties. When that property
                            // is missing, put with a null value leaves the key out of userinfo.
                            userinfo.put("msg_blocked", gameUserProfile.getProperties().get("msg_blocked"));

                            JSONObject ret = new JSONObject();
                            // The access token and the header from SystemInfo sit beside userinfo
                            // at the top level of the result.
                            ret.put("accesstoken", Session.getCurrentSession().getAccessToken());
                            ret.put("ktheader", SystemInfo.getKAHeader());
                            ret.put("userinfo", userinfo);

                            _curLoginCallback.onKakaoCallbackSuccess(ret.toString());

                        } catch (JSONException e) {
                            _curLoginCallback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
                        }
                        // The login ends here whether the result JSON was built or not, so a new
                        // login can start.
                        _curLoginCallback = null;
                    }
                    // The talk-profile step can also report a user who is not signed up. It is
                    // handled as in requestMe: sign up, then start again at showAgree.
                    @Override public void onNotSignedUp() {
                        GameAPI.requestSignUp(new ApiResponseCallback<Long>() {
                            @Override public void onSessionClosed(ErrorResult errorResult) {
                                String message = "failed to signed up kakao game. session closed : " + errorResult.getErrorMessage();
                                Log.e("libpatisdk", message);
                                CallLoginFailure(errorResult.getErrorCode(),errorResult.getErrorMessage());
                            }

                            @Override public void onNotSignedUp() {
                                String message = "failed to signed up kakao game";
                                Log.e("libpatisdk", message);
                                CallLoginFailure(-999, message);
                            }

                            @Override public void onSuccess(Long userId) {
                                showAgree();
                            }
                        }, null);
                    }

                    // The login still succeeds: nickname and profile_image_url are sent as empty
                    // strings, and the ids and msg_blocked come from the game user profile as in
                    // the normal path.
                    @Override public void onNotKakaoTalkUser() {
                        // 카카오톡 미가입자
                        String message = "failed to request kakaotalk profile. not kakaotalk user";
                        Log.d("libpatisdk", message);
                        try {
                            JSONObject userinfo = new JSONObject();
                            userinfo.put("nickname", "");
                            userinfo.put("user_id", String.valueOf(gameUserProfile.getServiceUserId()));
                            userinfo.put("user_uuid", gameUserProfile.getUUID());
                            userinfo.put("user_game_id", String.valueOf(gameUserProfile.getId()));
                            userinfo.put("profile_image_url", "");
                            userinfo.put("msg_blocked", gameUserProfile.getProperties().get("msg_blocked"));

                            JSONObject ret = new JSONObject();
                            ret.put("accesstoken", Session.getCurrentSession().getAccessToken());
                            ret.put("ktheader", SystemInfo.getKAHeader());
                            ret.put("userinfo", userinfo);

                            _curLoginCallback.onKakaoCallbackSuccess(ret.toString());

                        } catch (JSONException e) {
                            _curLoginCallback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
                        }
                        // Clears the pending login just as the talk-profile success path does.
                        _curLoginCallback = null;
                    }
                });
            }

        });
    }

    @Override
    public void login(Callback.KakaoCallback callback) {
        // Same as a login that reuses an existing session instead of forcing a new sign-in.
        login(false, callback);
    }

    /**
     * Only one login runs at a time. A call made while _curLoginCallback is set fails at once with
     * -718 on the new callback and leaves the first login untouched. Otherwise the answer comes
     * later from the session callback chain, not from this method.
     */
    @Override
    public void login(final boolean forceAuth, Callback.KakaoCallback callback) {
        if (_curLoginCallback!=null) {
            CallFailure(callback, -718, "same api in progress");
        } else {
            _curLoginCallback = callback;
            ((Activity)_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The session is opened on the UI thread because it starts the KakaoTalk login
                    // activity from _context. Forced authentication closes the current session
                    // first, so that the user signs in again.
                    if (forceAuth)
                        Session.getCurrentSession().close();
                    // The outcome arrives through onSessionOpened or onSessionOpenFailed of the
                    // callback registered in the constructor.
                    Session.getCurrentSession().open(AuthType.KAKAO_TALK, (Activity)_context);
                }
            });

        }
    }

    /**
     * Logs out on the UI thread and answers with an empty success string or the SDK's code and
     * message. It does not clear _curLoginCallback, _friendInfo or _chatRoomInfo.
     */
    @Override
    public void logout(final Callback.KakaoCallback callback) {
        // logout
        ((Activity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameAPI.requestLogout(new LogoutResponseCallback() {
                    @Override
                    public void onFailure(ErrorResult error) {
                        String message = "failed to logout. msg=" + error;
                        Log.d("libpatisdk", message);
                        CallFailure(callback, error.getErrorCode(),error.getErrorMessage());
                    }

                    @Override
                    public void onCompleteLogout() {
                        // complete
                        callback.onKakaoCallbackSuccess("");
                    }

                });
            }
        });

    }

    /**
     * unregister makes no request of its own and behaves exactly like logout, down to the callback
     * answers.
     */
    @Override
    public void unregister(final Callback.KakaoCallback callback) {
        // logout
        logout(callback);
    }

    /**
     * Turns friends into JSON user entries and records each friend in _friendInfo under a chosen
     * key. The key is the account id as a string unless that is "0"; then the service user id is
     * used if it is non-zero, else the UUID. For example, id 0 with service id 42 gives "42", and
     * id 0 with service id 0 gives the UUID. A later friend with the same key replaces an earlier
     * one.
     */
    private JSONArray buildFriendsInfoArray (List<FriendInfo> info) throws JSONException {
        JSONArray kaofrlist= new JSONArray();
        for (FriendInfo friend : info) {
            String userID = String.valueOf(friend.getId());
            if(userID.isEmpty() || userID.equals("0")) {
                if(friend.getServiceUserId()!=0) {
                    userID = String.valueOf(friend.getServiceUserId());
                } else {
                    userID = friend.getUUID();
                }
            }
            // Entries use the same field names as the login userinfo, so callers can treat friends
            // and the logged-in user alike.
            JSONObject userinfo = new JSONObject();
            userinfo.put("nickname", friend.getProfileNickname());
            userinfo.put("user_id",String.valueOf(friend.getServiceUserId()));
            userinfo.put("user_uuid", friend.getUUID());
            userinfo.put("user_game_id", String.valueOf(friend.getId()));
            userinfo.put("profile_image_url", friend.getProfileThumbnailImage());
            // msg_blocked is the inverse of isAllowedMsg.
            userinfo.put("msg_blocked", !friend.isAllowedMsg());
            kaofrlist.put(userinfo);

            // flat friendinfo
            _friendInfo.put(userID,friend);
        }
        return kaofrlist;
    }

    /**
     * Requests registered friends and, only after that succeeds, invitable friends, and answers
     * {"app_friends_info": registered, "friends_info": invitable}. A failure at either step
     * reports the SDK's code and message and leaves _friendInfo as it was.
     */
    @Override
    public void getFriends(final Callback.KakaoCallback callback) {
        // get friends
        ((Activity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameAPI.requestRegisteredFriends(new ResponseCallback<FriendsResponse>() {
                    @Override
                    public void onSuccess(final FriendsResponse appResult) {
                        GameAPI.requestInvitableFriends(new ResponseCallback<FriendsResponse>() {
                            // The cache is replaced only after both requests succeed, so a failed
                            // refresh keeps the old receivers. Registered friends are added first
                            // and invitable ones second, so on a key clash the invitable entry
                            // wins.
                            @Override
                            public void onSuccess (FriendsResponse nonAppResult) {
                                // build json
                                _friendInfo = new HashMap<>();
                                JSONObject ret = new JSONObject();
                                try {
                                    ret.put("app_friends_info", buildFriendsInfoArray(appResult.getFriendInfoList()));
                                    ret.put("friends_info", buildFriendsInfoArray(nonAppResult.getFriendInfoList()));
                                    // success
                                    callback.onKakaoCallbackSuccess(ret.toString());
                                } catch (JSONException e) {
                                    callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
                                }
                            }
                            @Override
                            public void onFailure(ErrorResult errorResult) {
                                CallFailure(callback, errorResult.getErrorCode(),errorResult.getErrorMessage());
                            }
                        }, InvitableFriendContext.createContext(0, 2000));
                    }
                    @Override
                    public void onFailure(ErrorResult errorResult) {
                        CallFailure(callback, errorResult.getErrorCode(),errorResult.getErrorMessage());
                    }
                }, RegisteredFriendContext.createContext(0, 2000));
            }
        });
    }

    /**
     * Lists multi-chat rooms and answers with a JSON array of {chatId, title, imageUrl,
     * memberCount}. A user who is not signed up or has no talk account fails with -711.
     */
    @Override
    public void getChatRooms(final Callback.KakaoCallback callback) {
        // get chat list
        ((Activity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameAPI.requestMultiChatList(new TalkResponseCallback<ChatListResponse>() {
                    @Override
                    public void onSuccess(final ChatListResponse result) {
                        // The cache is replaced before the loop runs. After any successful call,
                        // even with no rooms, sendMessageToChatRoom no longer reports -999; it
                        // reports -711 for ids that are not in the list.
                        _chatRoomInfo = new HashMap<>();
                        JSONArray ret = new JSONArray();
                        try {
                            for(ChatInfo info : result.getChatInfoList()) {
                                JSONObject chatInfo = new JSONObject();
                                // The same decimal string is both the cache key and the chatId
                                // sent to the caller, so callers pass chatId back unchanged as the
                                // receiver id.
                                String chatId = String.valueOf(info.getChatId());
                                _chatRoomInfo.put(chatId,info);

                                chatInfo.put("chatId", chatId);
                                chatInfo.put("title", info.getTitle());
                                chatInfo.put("imageUrl", info.getImageUrl());
                                chatInfo.put("memberCount", info.getMemberCount());
                                Log.e("libpatisdk",chatInfo.toString());
                                ret.put(chatInfo);
                            }
                            callback.onKakaoCallbackSuccess(ret.toString());
                        } catch (JSONException e) {
                            Log.e("libpatisdk","ERROR on build chat info");
                        }
                    }
                    @Override public void onSessionClosed(ErrorResult errorResult)
                    {
                        CallFailure(callback, errorResult.getErrorCode(),errorResult.getErrorMessage());
                    }
                    @Override public void onNotSignedUp()     { CallFailure(callback, -711, "not signed up"); }
                    @Override public void onNotKakaoTalkUser(){ CallFailure(callback, -711, "not kakaotalk user"); }
                }, GameMultichatContext.createContext(new ChatFilterBuilder(),0,2000));
            }
        });
    }

    /**
     * Converts each meta value to a string with toString(); for example, Integer 3 becomes "3".
     * input must not be null, and neither may any of its values, or toString() throws
     * NullPointerException.
     */
    private final HashMap<String,String> convertHashMap (HashMap<String, Object> input) {
        HashMap<String,String> result = new HashMap<>();
        for (Map.Entry<String, Object> elem : input.entrySet())
        {
            result.put(elem.getKey(), elem.getValue().toString());
        }
        return result;
    }

    /**
     * Sends a template message to a friend cached by getFriends. The receiver id must be the key
     * buildFriendsInfoArray chose, not always the account id.
     */
    @Override
    public void sendLinkMessage(final String strReceiverId, final String templateId, final HashMap<String, Object> linkMessageMetaInfo, final Callback.KakaoCallback callback) {
        Log.d("libpatisdk", String.format("receiverId:%s,tmplateId:%s", strReceiverId, templateId));

        // Receivers are looked up by the key built in buildFriendsInfoArray. Before getFriends has
        // succeeded _friendInfo is still empty, and every receiver id is a wrong one.
        final FriendInfo fr = _friendInfo.get(strReceiverId);
        // An unknown receiver fails at once with -711, without any SDK request.
        if (fr==null)
        {
            CallFailure(callback, -711, "wrong receiver id");
        } else {
            ((Activity)_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TalkResponseCallback<Boolean> talkCallback = new TalkResponseCallback<Boolean>() {
                        @Override
                        public void onFailure(ErrorResult errorResult) {
                            String message = "failed to send message. msg=" + errorResult;
                            Log.d("libpatisdk", message);
                            CallFailure(callback,errorResult.getErrorCode(),errorResult.getErrorMessage());
                        }
                        @Override
                        public void onSuccess(Boolean result) {
                            // complete
                            callback.onKakaoCallbackSuccess("");
                        }
                        @Override public void onSessionClosed(ErrorResult errorResult)
                        {
                            CallFailure(callback, errorResult.getErrorCode(),errorResult.getErrorMessage());
                        }
                        @Override public void onNotSignedUp()     { CallFailure(callback, -711, "not signed up"); }
                        @Override public void onNotKakaoTalkUser(){ CallFailure(callback, -711, "not kakaotalk user"); }
                    };

                    // Registered app users get a game message and other friends get an invite
                    // message; both use the same talkCallback and the meta converted to strings.
                    if (fr.isAppRegistered())
                    {
                        GameAPI.requestSendGameMessage(talkCallback, fr, templateId, convertHashMap(linkMessageMetaInfo));
                    } else {
                        GameAPI.requestSendInviteMessage(talkCallback, fr, templateId, convertHashMap(linkMessageMetaInfo));
                    }
                }
            });
        }
    }

    /**
     * Takes the meta as a JSON string, not a map as sendLinkMessage does. The checks run in order,
     * meta parse (-500), chat list loaded (-999), receiver known (-711), and only then is the
     * message sent on the UI thread.
     */
    @Override
    public void sendMessageToChatRoom(final String strReceiverId, final String templateId, final String linkMessageMetaInfo, final Callback.KakaoCallback callback) {
        Log.d("libpatisdk", String.format("receiverId:%s,tmplateId:%s", strReceiverId, templateId));
        // The meta JSON is flattened to string values. A meta that does not parse fails the call
        // with -500, as a bad link message meta does.
        final HashMap<String,String> meta = new HashMap<>();
        try {
            JSONObject convert = new JSONObject(linkMessageMetaInfo);
            Iterator<String> keys = convert.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // getString gives numbers as text; for example, {"lv":5} stores "5" under "lv".
                String v = convert.getString(k);
                meta.put(k,v);
            }
        } catch (JSONException e) {
            Log.e("libpatisdk","meta info parse failed");
            CallFailure(callback, -500, "invalid json in kakao");
            return;
        }

        // A null map means getChatRooms has not yet succeeded.
        if (_chatRoomInfo == null) {
            CallFailure(callback, -999, "not load chatroom list");
        } else {
            final ChatInfo chat = _chatRoomInfo.get(strReceiverId);
            if (chat == null) {
                CallFailure(callback, -711, "wrong receiver id");
            } else {
                ((Activity)_context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TalkResponseCallback<Boolean> talkCallback = new TalkResponseCallback<Boolean>() {
                            @Override
                            public void onFailure(ErrorResult errorResult) {
                                String message = "failed to send message. msg=" + errorResult;
                                Log.d("libpatisdk", message);
                                CallFailure(callback,errorResult.getErrorCode(),errorResult.getErrorMessage());
                            }
                            @Override
                            public void onSuccess(Boolean result) {
                                // complete
                                callback.onKakaoCallbackSuccess("");
                            }
                            @Override public void onSessionClosed(ErrorResult errorResult)
                            {
                                CallFailure(callback, errorResult.getErrorCode(),errorResult.getErrorMessage());
                            }
                            @Override public void onNotSignedUp()     { CallFailure(callback, -711, "not signed up"); }
                            @Override public void onNotKakaoTalkUser(){ CallFailure(callback, -711, "not kakaotalk user"); }
                        };
                        // The flattened meta built before the checks is sent as it is; no further
                        // conversion happens here.
                        GameAPI.requestSendMultiChatMessage(talkCallback, chat, templateId, meta);
                    }
                });
            }
        }
    }

    /**
     * Fails with -711 in one case only: gameStatus is "OPEN_ANDROID_ONLY" and the cached friend's
     * talk OS is "ios". Every other case, an unknown receiver included, goes to sendLinkMessage,
     * which reports its own errors. gameStatus must not be null.
     */
    @Override
    public void sendInviteWithSupportedOS(final String strReceiverId, final String templateId, final String gameStatus, final HashMap<String, Object> linkMessageMetaInfo, final Callback.KakaoCallback callback) {
        final FriendInfo fr = _friendInfo.get(strReceiverId);
        if (gameStatus.equals("OPEN_ANDROID_ONLY") && fr != null && "ios".equals(fr.getTalkOs())) {
            CallFailure(callback, -711, "not supported os");
        } else {
            sendLinkMessage(strReceiverId, templateId, linkMessageMetaInfo, callback);
        }
    }

    /**
     * Only friends registered to the app can receive an image message; any other friend fails with
     * -711. The checks run receiver, registration, then path, all before any decoding.
     */
    @Override
    public void sendMessageWithImage(final String strReceiverId, final String templateId , final String imgPath, final HashMap<String, Object> linkMessageMetaInfo, final Callback.KakaoCallback callback) {
        Log.d("libpatisdk", String.format("receiverId:%s,tmplateId:%s,imgPath:%s", strReceiverId, templateId, imgPath));
        final FriendInfo fr = _friendInfo.get(strReceiverId);
        if (fr==null) {
            CallFailure(callback, -711, "wrong receiver id");
        } else if (!fr.isAppRegistered()) {
            CallFailure(callback, -711, "not registered user");
        } else if (imgPath == null || imgPath.isEmpty()) {
            CallFailure(callback, -711, "wrong image");
        } else {
            ((Activity)_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // if image too large, resize it
                    final int kMaxSize = 640;
                    // The same Options object serves both decodes: first for the bounds only, then
                    // for the sampled pixels.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, this call fills outWidth and outHeight without
                    // allocating pixels. On a decode error both are set to -1.
                    BitmapFactory.decodeFile(imgPath, opts);
                    int height = opts.outHeight;
                    int width = opts.outWidth;
                    // Shrinks the image by powers of two until neither side exceeds 640 pixels.
                    int sampleSize = 1;

                    // Integer division decides when to stop. For 2000x1500 the factor goes 1, 2, 4
                    // (500x375); for 1280x960 it stops at 2, since 1280/2 = 640 is not above the
                    // limit. With -1 bounds the loop never runs.
                    while ((height / sampleSize) > kMaxSize ||
                            (width / sampleSize) > kMaxSize )
                    {
                        sampleSize*=2;
                    }
                    // The second decode must produce pixels, so the bounds-only flag is switched
                    // off.
                    opts.inJustDecodeBounds=false;
                    opts.inSampleSize = sampleSize;

                    final Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
                    // A file that cannot be decoded fails here with the same "wrong image" message
                    // as an empty path.
                    if (bitmap == null)
                    {
                        CallFailure(callback, -711, "wrong image");
                    } else {
                        // The meta goes through convertHashMap, so it must be free of nulls, as in
                        // sendLinkMessage.
                        GameAPI.requestSendImageMessage(new TalkResponseCallback<Boolean>() {
                            @Override
                            public void onFailure(ErrorResult errorResult) {
                                String message = "failed to send message. msg=" + errorResult;
                                Log.d("libpatisdk", message);
                                CallFailure(callback,errorResult.getErrorCode(),errorResult.getErrorMessage());
                            }
                            @Override
                            public void onSuccess(Boolean result) {
                                Log.e("libpatisdk", "send message with image success!! ret:"+result);
                                // complete
                                callback.onKakaoCallbackSuccess("");
                            }
                            @Override public void onSessionClosed(ErrorResult errorResult)
                            {
                                CallFailure(callback, errorResult.getErrorCode(),errorResult.getErrorMessage());
                            }
                            @Override public void onNotSignedUp()     { CallFailure(callback, -711, "not signed up"); }
                            @Override public void onNotKakaoTalkUser(){ CallFailure(callback, -711, "not kakaotalk user"); }
                        }, fr, templateId, convertHashMap(linkMessageMetaInfo), bitmap);
                    }
                }
            });
        }
    }

    /**
     * Fails every call at once with errorCode -999 in errorCode/errorMsg form; bitmapPath and
     * message are not used.
     */
    @Override
    public void postKakaoStory(String bitmapPath, String message, Callback.KakaoCallback callback) {
        callback.onKakaoCallbackFailure("{ \"errorCode\":-999, \"errorMsg\":\"invalid api on this kakao sdk version\", \"otherInfos\":{} }");
    }

    /**
     * Shows the SDK's message-block dialog on the UI thread. Success is answered with an empty
     * string, and the dialog's Boolean result is not passed on.
     */
    @Override
    public void showKakaoMessageBlockDialog(final Callback.KakaoCallback callback) {
        ((Activity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameAPI.showMessageBlockDialog((Activity) _context, new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        callback.onKakaoCallbackSuccess("");
                    }
                    @Override
                    public void onFailure(ErrorResult errorResult) {
                        String message = "failed to show block dialog. msg=" + errorResult;
                        Log.d("libpatisdk", message);
                        CallFailure(callback,errorResult.getErrorCode(),errorResult.getErrorMessage());
                    }
                });
            }
        });
    }

    /**
     * Starts the same purchase validation that onActivityResult runs for request code 2001: an
     * empty JSON object under the "kakaogshop" tag.
     */
    @Override
    public void onPurchaseCallbackReady() {
        NativeSupport.NativePayment.validatePurchase(new JSONObject(), "kakaogshop");
    }

    /**
     * Expects each key of products to map to a JSON object holding a "productid" string. It caches
     * key to productid in _cashProducts and hands products back to callback. For example,
     * {"gem10":{"productid":"X"}} caches gem10 → X. Every value must be a JSON object, or
     * optJSONObject returns null and the call throws.
     */
    @Override
    public void retrieveCashProducts(JSONObject products, Callback.GetCashProducts callback) {
        Log.d("libpatisdk", "kakaoo retrieveCashProducts test-1");

        _cashProducts = new HashMap<String,String>();
        Iterator<String> keys = products.keys();
        while(keys.hasNext()) {
            String productid = keys.next();
            // optString returns "" when "productid" is absent, so such a key is cached with an
            // empty string.
            final String itemCode = products.optJSONObject(productid).optString("productid");
            if(itemCode == null) {
                products.remove(productid);
            } else {
                _cashProducts.put(productid,itemCode);
            }
        }

        Log.d("libpatisdk", "kakaoo retrieveCashProducts test-2");
        // products is returned as the same object passed in, after the loop.
        callback.onSuccess(products);
        Log.d("libpatisdk", "kakaoo retrieveCashProducts test-3");
    }

    /**
     * Opens the game-shop payment screen for one product; the outcome of the purchase is not
     * reported here.
     */
    @Override
    public void requestPayment(final String pid, String paymentSN, final Callback.PurchaseCashProductFailure callback) {
        // The game-shop screen answers through onActivityResult with request code 2001.
        Intent intent = new Intent(_context, PaymentActivity.class);
        // pid and paymentSN are passed through to PaymentActivity unchanged as the "productId" and
        // "paymentSN" extras.
        intent.putExtra("productId", pid);
        intent.putExtra("paymentSN", paymentSN);
        // Only a failure to launch the screen reaches callback, with the code "-999" and the
        // exception text.
        try {
            ((Activity)_context).startActivityForResult(intent, 2001);
        } catch (Exception e) {
            callback.onFailure("-999", "failed to start kakao game shop, " + e.getLocalizedMessage(), null);
        }
    }
}
