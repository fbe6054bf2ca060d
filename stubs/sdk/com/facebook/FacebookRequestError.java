/* Stand-in for the Facebook SDK's FacebookRequestError: the error of a Graph answer. */
package com.facebook;

public class FacebookRequestError {
	private final int code;
	private final String message;

	public FacebookRequestError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorMessage() {
		return message;
	}
}
