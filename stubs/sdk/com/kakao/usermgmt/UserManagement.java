/* Stand-in for the Kakao SDK's user management (com.kakao.usermgmt.UserManagement): the signed-in account's profile. */
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

import org.json.JSONObject;

/**
 * Unlike the SDK, which asks Kakao's servers for the profile, requestMe answers from the local
 * Session.account().
 */
public class UserManagement {
	public static void requestMe(final MeResponseCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject account = Session.account();
				if (account == null)
					callback.onSessionClosed(new ErrorResult(-401, "session is closed"));
				else if (!Session.signedUp)
					callback.onNotSignedUp();
				else
					callback.onSuccess(new UserProfile(account));
			}
		});
	}
}
