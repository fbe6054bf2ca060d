/*
 * Wraps the Facebook SDK for one Activity: login, reading the friend list, share and game-request
 * dialogs, permission queries, logout and revoking the app. The constructor sets up one
 * CallbackManager that login and both dialogs register with. The host must forward
 * onActivityResult to it, or none of those callbacks fire. A login success is delivered through
 * buildLoginSuccessResponse, reached either from the LoginManager success callback or from the
 * ProfileTracker when the profile loads later. The pending login callback is cleared once
 * delivered. The lifecycle methods start and stop the tracker to match the Activity.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    /**
     * Used to start login and as the host of each dialog.
     */
    private Activity            _activity;
    /**
     * Shared by every callback registration here; results reach it only through onActivityResult.
     */
    private CallbackManager     _callbackManager;
    /**
     * The login waiting for a profile; set by login and cleared after a success is delivered.
     */
    private FacebookCallback.Login     _loginCallback;
    /**
     * Re-runs the success path when the current profile changes, because the profile may not exist
     * yet when login succeeds.
     */
    private ProfileTracker          _profileTracker;

    public Facebook(Activity activity, Bundle savedInstanceState) {
        _activity = activity;

        // Initialised before any other Facebook object is created here.
        FacebookSdk.sdkInitialize(_activity.getApplicationContext());
        _callbackManager = CallbackManager.Factory.create();
        _profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                buildLoginSuccessResponse();
            }
        };
        _profileTracker.startTracking();
    }

    /**
     * Nothing is done on pause; tracking stops only in onStop and onDestroy.
     */
    public void onPause() {
    }

    /**
     * Restarts the tracking that onStop turned off.
     */
    public void onResume() {
        if (_profileTracker != null) {
            _profileTracker.startTracking();
        }
    }

    public void onStop() {
        if (_profileTracker != null) {
            _profileTracker.stopTracking();
        }
    }

    public void onDestroy() {
        if (_profileTracker != null) {
            _profileTracker.stopTracking();
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    /**
     * Must be called from the host Activity's onActivityResult, or login, share and request
     * results are never dispatched.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public CallbackManager getCallbackManager() { return _callbackManager; }

    /**
     * Builds the success payload from the current profile and token, for example {"fbname": name,
     * "fbpic": link URI}, and passes it with the Facebook id and token to the pending login
     * callback.
     */
    private void buildLoginSuccessResponse() {
        // Profile changes that happen with no login in progress are ignored.
        if( _loginCallback == null ) {
            Log.d("libpatisdk", "[PATI] have no login callback");
            return;
        }
        Profile profile = Profile.getCurrentProfile();
        // With no profile yet, nothing is sent; the ProfileTracker calls again once the profile
        // arrives.
        if (profile == null){
            Log.d("libpatisdk", "[PATI] have no profile yet");
        } else {
            String token = AccessToken.getCurrentAccessToken().getToken();
            String fbid = profile.getId();
            String name = profile.getName();
            Uri picuri = profile.getLinkUri();
            JSONObject jobj = new JSONObject();
            // A JSON failure is only logged, and the callback still receives whatever fields were
            // put before it.
            try {
                jobj.put("fbname", name);
                jobj.put("fbpic", picuri.toString());
            } catch (JSONException e) {
                Log.e("libpatisdk", e.getMessage());
            }
            Log.d("libpatisdk", "[PATI] token received");
            Log.d("libpatisdk", String.format("[PATI] name : %s, url : %s", name, picuri.toString()));
            _loginCallback.onLoginSuccess(fbid, token, jobj);
            // Cleared so a later profile change cannot deliver the same login a second time.
            _loginCallback = null;
        }
    }

    public void login(final FacebookCallback.Login fbCallback) {
        // Registered on the shared CallbackManager at each call; results arrive via
        // onActivityResult.
        LoginManager.getInstance().registerCallback(_callbackManager, new com.facebook.FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                buildLoginSuccessResponse();
            }

            // Cancel and error report straight to fbCallback, and _loginCallback is left set.
            @Override
            public void onCancel() {
                Log.d("libpatisdk", "[PATI] Cancel!!");
                fbCallback.onLoginFailure("user canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("libpatisdk", String.format("[PATI] Error!!, %s", error.getMessage()));
                fbCallback.onLoginFailure(error.getMessage());
            }
        });
        // Stored before login starts, so both the success callback and the tracker can find it.
        _loginCallback = fbCallback;
        // Asks for public_profile and user_friends; the friends request in getFriend needs
        // user_friends.
        LoginManager.getInstance().logInWithReadPermissions(_activity, Arrays.asList("public_profile", "user_friends"));
    }

    public void getFriend(final FacebookCallback.GetFriends fbCallback) {
        GraphRequest.GraphJSONArrayCallback callback = new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray objects, GraphResponse response) {
                // A Graph error is reported as "code, message", for example "190, ...".
                if( response. getError() != null ) {
                    fbCallback.onGetFriendsFailure(String.format("%d, %s", response.getError().getErrorCode(), response.getError().getErrorMessage()));
                } else {
                    JSONObject noapp_finfos = new JSONObject();
                    JSONObject app_finfos = new JSONObject();
                    try {
                        for (int i = 0; i < objects.length(); i++) {
                            JSONObject fInfoOrg = objects.getJSONObject(i);
                            JSONObject fInfoBuild = new JSONObject();
                            fInfoBuild.put("fbname", fInfoOrg.getString("name"));
                            fInfoBuild.put("fbpic", fInfoOrg.getJSONObject("picture").getJSONObject("data").getString("url"));
                            // Keyed by id, so a repeated id keeps only its last entry.
                            app_finfos.put(fInfoOrg.getString("id"), fInfoBuild);
                        }
                        Log.d("libpatisdk", String.format("[PATI] app_finfos : %s", app_finfos.toString()));
                    } catch (Exception e) {
                        Log.e("libpatisdk", String.format("[PATI] objects : %s, response : %s", objects.toString(), response.toString()));
                        fbCallback.onGetFriendsFailure(String.format("%d, %s", -999, e.getLocalizedMessage()));
                        return;
                    }
                    fbCallback.onGetFriendsSuccess(app_finfos, noapp_finfos);
                }
            }
        };

        // Limits the response to these fields, which the loop above reads.
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");
        GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), callback);
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Each of desc, title, picture and link is optional, and a missing key leaves that part of the
     * share content unset.
     */
    public void publishFeedByDialog(JSONObject objectParams, final Callback.FacebookDialogAction callback) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

        if (objectParams.has("desc")) {
            builder.setContentDescription(objectParams.optString("desc", ""));
        }

        if (objectParams.has("title")) {
            builder.setContentTitle(objectParams.optString("title", ""));
        }

        if (objectParams.has("picture")) {
            builder.setImageUrl(Uri.parse(objectParams.optString("picture", "")));
        }

        if (objectParams.has("link")) {
            builder.setContentUrl(Uri.parse(objectParams.optString("link", "")));
        }

        // A new dialog is made per call, and its callback is registered on the shared
        // CallbackManager.
        ShareDialog dialog = new ShareDialog(_activity);
        dialog.registerCallback(_callbackManager, new com.facebook.FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.onFacebookDialogActionSuccess(result.getPostId());
                Log.d("libpatisdk", String.format("[PATI] Facebook share success, post_id : %s", result.getPostId()));
            }

            @Override
            public void onCancel() {
                callback.onFacebookDialogActionFailure(true, "user canceled request");
                Log.d("libpatisdk", "[PATI] Facebook share canceled");
            }

            @Override
            public void onError(FacebookException error) {
                callback.onFacebookDialogActionFailure(false, error.getLocalizedMessage());
                Log.d("libpatisdk", String.format("[PATI] Facebook share error : %s", error.getLocalizedMessage()));
            }
        });

        // AUTOMATIC lets the SDK pick how the share dialog is shown.
        dialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Non-empty title and message arguments win; a null or empty argument falls back to the same
     * key in objectParams, then to "". For example, a null title with {"title":"Join"} gives
     * "Join".
     */
    public void requestByDialog(JSONObject objectParams, String title, String message, final Callback.FacebookDialogAction callback) {
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        // A null objectParams becomes empty, so both fallbacks resolve to "".
        if( objectParams == null ) {
            objectParams = new JSONObject();
        }
        message = message == null || message.isEmpty() ? objectParams.optString("message", "") : message;
        title = title == null || title.isEmpty() ? objectParams.optString("title", "") : title;
        builder.setMessage(message);
        builder.setTitle(title);
        // Sends the request as a TURN action.
        builder.setActionType(GameRequestContent.ActionType.TURN);

        GameRequestDialog dialog = new GameRequestDialog(_activity);

        dialog.registerCallback(_callbackManager, new com.facebook.FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                callback.onFacebookDialogActionSuccess(result.getRequestId());
                Log.d("libpatisdk", String.format("[PATI] Facebook request success, req_id : %s", result.getRequestId()));
            }

            @Override
            public void onCancel() {
                callback.onFacebookDialogActionFailure(true, "user canceled request");
                Log.d("libpatisdk", "[PATI] Facebook request canceled");
            }

            @Override
            public void onError(FacebookException error) {
                callback.onFacebookDialogActionFailure(false, error.getLocalizedMessage());
                Log.d("libpatisdk", String.format("[PATI] Facebook request error : %s", error.getLocalizedMessage()));
            }
        });

        dialog.show(builder.build());
    }

    /**
     * Clears only the SDK's local login state; app permissions stay granted.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Revokes all of the app's permissions with DELETE /me/permissions and logs out locally only
     * if that succeeds. Runs asynchronously, and no result reaches the caller; an error is only
     * logged.
     */
    public void unregister() {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if( response.getError() != null ) {
                            Log.e("libpatisdk", String.format("[PATI] unregister error %d, %s", response.getError().getErrorCode(), response.getError().getErrorMessage()));
                        } else {
                            LoginManager.getInstance().logOut();
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Checks only the current token's granted set, so a declined or never-asked permission gives
     * false.
     */
    public boolean isGrantedPermission(String permissionName) {
        Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
        return permissions.contains(permissionName);
    }

    /**
     * Reports permissions as a JSON array string, granted entries first, then declined, for
     * example
     * [{"permission":"public_profile","status":"granted"},{"permission":"user_friends","status":"declined"}].
     */
    public void getPermissions(final FacebookCallback.GetPermissions callback) {
        Set<String> grantedPerms = AccessToken.getCurrentAccessToken().getPermissions();
        Set<String> declinedPerms = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
        JSONArray jArr = new JSONArray();
        try {
            for(String strgperm : grantedPerms) {
                jArr.put(new JSONObject().put("permission", strgperm).put("status", "granted"));
            }
            for(String sdeclperm : declinedPerms) {
                jArr.put(new JSONObject().put("permission", sdeclperm).put("status", "declined"));
            }
        } catch(JSONException e) {
            callback.onGetPermissionFailure(e.getLocalizedMessage());
        }
        callback.onGetPermissionSuccess(jArr.toString());
    }

    /**
     * Always fails at once through the callback; no permission is requested.
     */
    public void reAskForDeclinedPermission(String p, final FacebookCallback.ReAskPermission callback) {
        Log.e("libpatisdk", "[PATI] reAskForDeclinedPermission don't work in this version");
        callback.onReAskPermissionFailure("reAskForDeclinedPermission don't work in this version");
    }
}
