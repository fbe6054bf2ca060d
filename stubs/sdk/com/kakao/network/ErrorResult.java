/* Stand-in for the Kakao SDK's error answer (com.kakao.network.ErrorResult). */
package com.kakao.network;

public class ErrorResult {
	private final int code;
	private final String message;

	public ErrorResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "ErrorResult{code=" + code + ", message=" + message + "}";
	}
}
