/* Stand-in for the Kakao v1 SDK's KakaoTextUtils: the one helper KakaoAPI_v1 calls. */
package com.kakao.api.util;

public class KakaoTextUtils {
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}
}
