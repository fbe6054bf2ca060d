/* Stand-in for the Naver login SDK's OAuthLoginHandler: told whether the login screen ended signed in. */
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
	public abstract void run(boolean success);
}
