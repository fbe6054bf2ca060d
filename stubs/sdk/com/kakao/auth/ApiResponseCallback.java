/* Stand-in for the Kakao SDK's API callback (com.kakao.auth.ApiResponseCallback). */
package com.kakao.auth;

import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

public abstract class ApiResponseCallback<T> extends ResponseCallback<T> {
	public abstract void onSessionClosed(ErrorResult errorResult);
	public abstract void onNotSignedUp();

	/** The stand-in reports no other failure to callers that keep this default. */
	@Override
	public void onFailure(ErrorResult errorResult) {
	}
}
