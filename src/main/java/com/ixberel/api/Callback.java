/*
 * Groups the callback types through which the SDK reports results back to the caller. Most
 * interfaces extend onCallback, so they share one failure signature with an int error code and add
 * an onSuccess shaped for their own result. The cash-product interfaces report errors with a
 * String code instead and do not extend onCallback. The Kakao, Google and Naver callbacks pass
 * their result as raw JSON text. FacebookDialogAction receives the outcome of the share and
 * game-request dialogs in Facebook.
 */
package com.ixberel.api;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Callback {
    /**
     * Shared failure path: an int error code, a message, and an optional JSON payload with extra
     * detail.
     */
    public interface onCallback {
        void onFailure(int pati_error, String message, JSONObject payloads);
    }

    public interface Login extends onCallback {
        /**
         * Login and SignupPati report the same values, so callers can handle both with one shape
         * of code.
         */
        void onSuccess(int uid, int first_join, String token, JSONObject user_obj);
    }

    public interface SignupPati extends onCallback {
        void onSuccess(int uid, int first_join, String token, JSONObject user_obj);
    }

    public interface AddAuth extends onCallback {
        void onSuccess();
    }

    public interface GetFaceBookFriends extends onCallback {
        void onSuccess(JSONArray jarr);
    }

    public interface GetGameFriends extends onCallback {
        void onSuccess(JSONArray jarr);
    }

    public interface GameFriendRelationCallback extends onCallback {
        void onSuccess(int uid);
    }

    public interface Logout extends onCallback {
        void onSuccess();
    }

    public interface Unregister extends onCallback {
        void onSuccess();
    }

    public interface ForgotPassword extends onCallback {
        void onSuccess();
    }

    public interface ChangePassword extends onCallback {
        void onSuccess();
    }

    public interface CheckTerms extends onCallback {
        void onSuccess(String terms_ver, String s_terms_url, String privacy_ver, String s_privacy_url);
    }

    /**
     * Not an onCallback, because its error code is a String rather than an int.
     */
    public interface GetCashProducts {
        void onSuccess(JSONObject jobj);
        void onFailure(String pati_error, String message, JSONObject payloads);
    }

    public interface PurchaseCashProductResult {
        /**
         * Success and failure arrive through one method, with isSuccess telling which case
         * applies.
         */
        void onResult(boolean isSuccess, JSONObject payload);
    }

    public interface PurchaseCashProductFailure {
        void onFailure(String pati_error, String message, JSONObject payloads);
    }

    /**
     * Kakao interfaces
     */
    public interface KakaoCallback {
        /**
         * jsonString carries the result as JSON text, which the receiver parses itself.
         */
        void onKakaoCallbackSuccess(String jsonString);

        void onKakaoCallbackFailure(String jsonString);
    }

    /**
     * Google-play interfaces
     */
    public interface GooglePlusCallback {
        void onGooglePlusCallbackSuccess(String jsonString);

        void onGooglePlusCallbackFailure(String jsonString);
    }

    /**
     * Naver interfaces
     */
    public interface NaverCallback {
        void onNaverCallbackSuccess(String jsonString);

        void onNaverCallbackFailure(String jsonString);
    }

    public interface FacebookDialogAction {
        /**
         * post_id is the share post id or the game-request id, depending on which dialog in
         * Facebook completed.
         */
        void onFacebookDialogActionSuccess(String post_id);
        /**
         * cancel is true when the user dismissed the dialog and false for an SDK error; error_msg
         * holds the matching text.
         */
        void onFacebookDialogActionFailure(boolean cancel, String error_msg);
    }

    public abstract static class BuildGoogleApiClient {
        /**
         * Receives the GoogleApiClient.Builder so the caller can add APIs or scopes before the
         * client is built.
         */
        public abstract void  onBuild(GoogleApiClient.Builder builder);
    }
}
