/* Stand-in for the Kakao SDK's KakaoTalk profile (com.kakao.kakaotalk.response.KakaoTalkProfile), read from the signed-in account. */
package com.kakao.kakaotalk.response;

import org.json.JSONObject;

public class KakaoTalkProfile {
	private final JSONObject a;

	public KakaoTalkProfile(JSONObject account) {
		a = account;
	}

	public String getNickName() {
		return a.optString("nickname", null);
	}

	public String getProfileImageUrl() {
		return a.optString("profile_image_url", null);
	}
}
