/*
 * Stand-in for the Naver login SDK's OAuthLogin. Signed out by default: the login screen ends
 * with user_cancel unless a test's own signIn(...) named the Naver user. Tokens and the profile
 * answer of requestApi are built from that user; the handler runs on the main thread.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthLogin {
	private static final OAuthLogin _instance = new OAuthLogin();
	private static String _id, _nickname, _email;
	private static int _issued = 0;

	private String _clientId, _accessToken, _refreshToken;
	private String[] _user;
	private long _expiresAt;
	private OAuthErrorCode _lastError = OAuthErrorCode.NONE;

	public static OAuthLogin getInstance() {
		return _instance;
	}

	/** The Naver user that the login screen signs in from now on. */
	public static synchronized void signIn(String id, String nickname, String email) {
		_id = id;
		_nickname = nickname;
		_email = email;
	}

	public static synchronized void signOut() {
		_id = null;
	}

	public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
		// The client secret and name are ignored here; the SDK sends the secret when it requests
		// tokens.
		_clientId = clientId;
	}

	public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.run(finishLogin());
			}
		});
	}

	private synchronized boolean finishLogin() {
		if (_clientId == null || _clientId.isEmpty())
			_lastError = OAuthErrorCode.INVALID_REQUEST;
		else if (_id == null)
			_lastError = OAuthErrorCode.CLIENT_USER_CANCEL;
		else {
			_issued++;
			_user = new String[] { _id, _nickname, _email };
			_accessToken = "naver-at-" + _id + "-" + _issued;
			_refreshToken = "naver-rt-" + _id + "-" + _issued;
			_expiresAt = System.currentTimeMillis() / 1000 + 3600;
			_lastError = OAuthErrorCode.NONE;
			return true;
		}
		return false;
	}

	public synchronized String getAccessToken(Context context) {
		return _accessToken;
	}

	public synchronized String getRefreshToken(Context context) {
		return _refreshToken;
	}

	public synchronized long getExpiresAt(Context context) {
		return _expiresAt;
	}

	public String getTokenType(Context context) {
		return "bearer";
	}

	public synchronized OAuthErrorCode getLastErrorCode(Context context) {
		return _lastError;
	}

	public synchronized String getLastErrorDesc(Context context) {
		return _lastError.getDesc();
	}

	public synchronized void logout(Context context) {
		_accessToken = null;
		_refreshToken = null;
		_expiresAt = 0;
	}

	/** Revokes the token at Naver (blocking in the SDK); false when there is none. */
	public synchronized boolean logoutAndDeleteToken(Context context) {
		boolean had = _accessToken != null;
		logout(context);
		if (!had)
			_lastError = OAuthErrorCode.INVALID_TOKEN;
		return had;
	}

	/** Calls a Naver open API with the token (blocking in the SDK); answers the profile API. */
	public synchronized String requestApi(Context context, String accessToken, String url) {
		// This stub answers only the profile URL and makes no network call; the SDK makes a
		// network call here, which Android refuses on the main thread.
		try {
			JSONObject ret = new JSONObject();
			if (accessToken == null || !accessToken.equals(_accessToken) || !url.endsWith("/v1/nid/me"))
				return ret.put("resultcode", "024").put("message", "Authentication failed").toString();
			JSONObject user = new JSONObject().put("id", _user[0]).put("nickname", _user[1]).put("email", _user[2]);
			return ret.put("resultcode", "00").put("message", "success").put("response", user).toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
