/*
 * Stand-in for the Kakao SDK's session (com.kakao.auth.Session). Signed out by default: open()
 * succeeds only for the KakaoTalk account a test's own signIn(json) named, and only for an auth
 * type the app's KakaoAdapter allows; otherwise it fails. The result reaches every registered
 * ISessionCallback on the main thread. The account JSON gives id, service_user_id, uuid,
 * nickname, profile_image_url, properties {}, agreement {}, access_token, signed_up and
 * talk_user (both true when absent).
 */
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	private static final Session current = new Session();
	private static JSONObject account;
	private static boolean opened;
	/** Whether the account has joined the game; GameAPI.requestSignUp sets it. */
	public static boolean signedUp;
	private final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();

	public static void signIn(String accountJson) throws JSONException {
		account = new JSONObject(accountJson);
		signedUp = account.optBoolean("signed_up", true);
		opened = false;
	}

	public static void signOut() {
		account = null;
		opened = false;
	}

	/** The account of the open session, or null when it is closed. */
	public static JSONObject account() {
		return opened ? account : null;
	}

	public static Session getCurrentSession() {
		return current;
	}

	public void addCallback(ISessionCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(ISessionCallback callback) {
		callbacks.remove(callback);
	}

	/** Logins here never go through an Activity, so no result is this session's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public String getAccessToken() {
		return opened ? account.optString("access_token", null) : null;
	}

	public void close() {
		opened = false;
	}

	/**
	 * The activity is ignored and no login screen opens; the outcome comes from signIn(...), where
	 * the SDK would start a login screen through the activity.
	 */
	public void open(final AuthType authType, Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				KakaoException error = null;
				if (KakaoSDK.adapter == null)
					error = new KakaoException("KakaoSDK is not initialized");
				else if (!Arrays.asList(KakaoSDK.adapter.getSessionConfig().getAuthTypes()).contains(authType))
					error = new KakaoException("auth type not allowed: " + authType);
				else if (account == null)
					error = new KakaoException("user canceled the login");
				opened = error == null;
				for (ISessionCallback cb : new ArrayList<ISessionCallback>(callbacks)) {
					if (error == null)
						cb.onSessionOpened();
					else
						cb.onSessionOpenFailed(error);
				}
			}
		});
	}
}
