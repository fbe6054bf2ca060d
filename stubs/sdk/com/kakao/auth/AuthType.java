/* Stand-in for the Kakao SDK's login kinds (com.kakao.auth.AuthType). */
package com.kakao.auth;

public enum AuthType {
	/**
	 * Only KAKAO_TALK exists here; the SDK has other login kinds as well, such as KAKAO_ACCOUNT.
	 */
	KAKAO_TALK
}
