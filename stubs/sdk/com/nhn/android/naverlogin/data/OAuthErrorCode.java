/* Stand-in for the Naver login SDK's OAuthErrorCode: the last login error, as code and description. */
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
	NONE("none", "no error"),
	CLIENT_USER_CANCEL("user_cancel", "user canceled the login"),
	INVALID_REQUEST("invalid_request", "client id is missing"),
	INVALID_TOKEN("invalid_token", "no token to delete");

	private final String _code, _desc;

	OAuthErrorCode(String code, String desc) {
		_code = code;
		_desc = desc;
	}

	public String getCode() {
		return _code;
	}

	public String getDesc() {
		return _desc;
	}
}
