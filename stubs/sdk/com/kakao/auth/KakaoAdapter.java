/* Stand-in for the Kakao SDK's app adapter (com.kakao.auth.KakaoAdapter), given to KakaoSDK.init. */
package com.kakao.auth;

public abstract class KakaoAdapter {
	public abstract ISessionConfig getSessionConfig();
	public abstract IApplicationConfig getApplicationConfig();
}
