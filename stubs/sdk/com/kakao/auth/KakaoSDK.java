/* Stand-in for the Kakao SDK's entry point (com.kakao.auth.KakaoSDK): keeps the app's adapter. */
package com.kakao.auth;

public class KakaoSDK {
	static KakaoAdapter adapter;

	public static void init(KakaoAdapter kakaoAdapter) {
		adapter = kakaoAdapter;
	}
}
