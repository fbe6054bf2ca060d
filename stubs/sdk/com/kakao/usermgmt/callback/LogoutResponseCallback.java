/* Stand-in for the Kakao SDK's logout callback (com.kakao.usermgmt.callback.LogoutResponseCallback). */
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;

public abstract class LogoutResponseCallback {
	public abstract void onFailure(ErrorResult errorResult);
	public abstract void onCompleteLogout();
}
