package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Naver login through the Naver login SDK. As in GooglePlusAPI, the callback kept in
 * _loginCallback marks a pending login, so only one login runs at a time. Success answers the
 * tokens and the Naver profile; failure answers {"code":…,"msg":…}. The url scheme is used only
 * by the iOS side of the SDK.
 */
public class NaverAPI {
	private static final String PROFILE_API_URL = "https://openapi.naver.com/v1/nid/me";

	private final Context _context;
	private final OAuthLogin _oauth;
	private Callback.NaverCallback _loginCallback = null;

	public NaverAPI(Context context, String clientId, String clientSecret, String clientName, String urlscheme)
	{
		_context = context;
		// getInstance returns one shared OAuthLogin, so init here sets the client for every
		// NaverAPI.
		_oauth = OAuthLogin.getInstance();
		_oauth.init(context, clientId, clientSecret, clientName);
	}

	public void login(Callback.NaverCallback cb)
	{
		// A second login is refused without touching the callback of the login already pending.
		if (_loginCallback != null)
		{
			CallFailure(cb, "PATI-2", "naver login is in progress");
			return;
		}
		_loginCallback = cb;

		// The context must be an Activity; any other Context fails this cast.
		_oauth.startOauthLoginActivity((Activity)_context, new OAuthLoginHandler() {
			@Override
			public void run(boolean success)
			{
				// On success _loginCallback stays set until CompleteLogin, so logout, unregister
				// and another login are refused while the profile is read.
				if (success)
					RequestProfile(_oauth.getAccessToken(_context));
				else
					CallLoginFailure(_oauth.getLastErrorCode(_context).getCode(), _oauth.getLastErrorDesc(_context));
			}
		});
	}

	public void logout(Callback.NaverCallback cb)
	{
		if (CheckLoggedIn(cb))
		{
			_oauth.logout(_context);
			// Always answers success once the SDK's logout returns.
			Answer(cb, true, "{}");
		}
	}

	public void unregister(final Callback.NaverCallback cb)
	{
		if (!CheckLoggedIn(cb))
			return;

		// Deleting the token at Naver goes over the network, so it runs on the pool.
		ThreadPool.execute(new Runnable() {
			@Override
			public void run()
			{
				if (_oauth.logoutAndDeleteToken(_context))
					Answer(cb, true, "{}");
				else
					CallFailure(cb, _oauth.getLastErrorCode(_context).getCode(), _oauth.getLastErrorDesc(_context));
			}
		});
	}

	/**
	 * Logout and unregister are refused while a login is pending, and need a token.
	 */
	private boolean CheckLoggedIn(Callback.NaverCallback cb)
	{
		if (_loginCallback != null)
			CallFailure(cb, "PATI-2", "naver login is in progress");
		else if (TextUtils.isEmpty(_oauth.getAccessToken(_context)))
			CallFailure(cb, "PATI-3", "naver login is required");
		else
			return true;
		return false;
	}

	/**
	 * Reads the user's profile with the new token on the pool, then ends the login on the UI thread.
	 */
	private void RequestProfile(final String token)
	{
		ThreadPool.execute(new Runnable() {
			@Override
			public void run()
			{
				final String response = _oauth.requestApi(_context, token, PROFILE_API_URL);
				((Activity)_context).runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						CompleteLogin(token, response);
					}
				});
			}
		});
	}

	private void CompleteLogin(String token, String response)
	{
		try {
			JSONObject profile = new JSONObject(response);
			// Any resultcode but "00" fails the login with the response's own code and message.
			if (!"00".equals(profile.optString("resultcode")))
			{
				CallLoginFailure(profile.optString("resultcode"), profile.optString("message"));
				return;
			}

			JSONObject ret = new JSONObject();
			ret.put("accesstoken", token);
			ret.put("refreshtoken", _oauth.getRefreshToken(_context));
			ret.put("expiresat", _oauth.getExpiresAt(_context));
			ret.put("tokentype", _oauth.getTokenType(_context));
			// getJSONObject throws when "response" is absent, which ends the login as PATI-5.
			ret.put("userinfo", profile.getJSONObject("response"));

			// Answer captures the callback before the field is cleared, so clearing it right after
			// is safe for the posted call.
			Answer(_loginCallback, true, ret.toString());
			_loginCallback = null;
		} catch (JSONException e) {
			// A profile response that is not JSON also ends here.
			CallLoginFailure("PATI-5", "invalid json error");
		}
	}

	private void CallLoginFailure(String code, String msg)
	{
		// A failure with no login pending reaches no callback and is only logged.
		if (_loginCallback != null)
		{
			CallFailure(_loginCallback, code, msg);
			_loginCallback = null;
		}
		else
			Log.w("libpatisdk", "[PATI] naver warning: _loginCallback is null!");
	}

	private void CallFailure(Callback.NaverCallback cb, String code, String msg)
	{
		try {
			JSONObject json = new JSONObject();
			json.put("code", code);
			json.put("msg", msg);
			Answer(cb, false, json.toString());
		} catch (JSONException e) {
			// Hand-written fallback for when building the JSON fails.
			Answer(cb, false, "{ \"code\":\"PATI-5\", \"msg\":\"invalid json error\" }");
		}
	}

	/**
	 * Answers on the UI thread, where the login state is kept.
	 */
	private void Answer(final Callback.NaverCallback cb, final boolean success, final String json)
	{
		((Activity)_context).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (success)
					cb.onNaverCallbackSuccess(json);
				else
					cb.onNaverCallbackFailure(json);
			}
		});
	}
}
