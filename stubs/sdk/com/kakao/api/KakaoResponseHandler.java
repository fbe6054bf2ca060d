/*
 * Stand-in for the Kakao v1 SDK's KakaoResponseHandler: the caller's answer handler. Kakao posts
 * each answer to the main thread, where onComplete / onError run.
 */
package com.kakao.api;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {
	private final Handler _main;

	public KakaoResponseHandler(Context context) {
		_main = new Handler(context.getMainLooper());
	}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);

	void answer(final int httpStatus, final int kakaoStatus, final JSONObject result) {
		_main.post(new Runnable() {
			@Override
			public void run() {
				if (httpStatus == 200)
					onComplete(httpStatus, kakaoStatus, result);
				else
					onError(httpStatus, kakaoStatus, result);
			}
		});
	}
}
