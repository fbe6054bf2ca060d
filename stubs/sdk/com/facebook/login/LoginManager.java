/*
 * Stand-in for the Facebook SDK's LoginManager. Signed out by default: the login screen (started
 * for result, answered through the CallbackManager) cancels unless a test's own signIn(...) named
 * the Facebook user, who then accepts: the token becomes current at once, the profile arrives
 * afterwards on the main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
	public static final int REQUEST_CODE = 0xFB01;
	private static final LoginManager instance = new LoginManager();
	private static Profile user;
	private static AccessToken userToken;

	public static LoginManager getInstance() {
		return instance;
	}

	/** Test's own call: the user who accepts the next login screens. */
	public static void signIn(String id, String name, String link, String token, List<String> granted, List<String> declined) {
		user = new Profile(id, name, Uri.parse(link));
		userToken = new AccessToken(token, granted, declined);
	}

	/** Test's own call: nobody accepts a login screen, and the app is logged out. */
	public static void signOut() {
		user = null;
		userToken = null;
		instance.logOut();
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.Screen() {
			@Override
			public void onResult(int resultCode, Intent data) {
				// Every result but RESULT_OK ends in onCancel, so onError is never called here;
				// the Facebook SDK reports login failures through onError.
				if (resultCode != Activity.RESULT_OK || user == null) {
					callback.onCancel();
					return;
				}
				final Profile profile = user;
				AccessToken.setCurrentAccessToken(userToken);
				callback.onSuccess(new LoginResult());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Profile.setCurrentProfile(profile);
					}
				});
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent screen = new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(screen, REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
