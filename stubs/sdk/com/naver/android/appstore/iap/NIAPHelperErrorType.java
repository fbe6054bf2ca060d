/*
 * Stand-in for the N store helper's error types, the ones IAPNaver reads and the stand-in answers.
 */
package com.naver.android.appstore.iap;

public enum NIAPHelperErrorType {
	NEED_INSTALL_OR_UPDATE_APPSTORE(1, "the store app must be installed or updated"),
	PURCHASE_NOT_FOUND(2, "no such purchase is owned");

	private final int code;
	private final String details;

	NIAPHelperErrorType(int code, String details) {
		this.code = code;
		this.details = details;
	}

	public int getNiapServiceResultCode() {
		return code;
	}

	public String getErrorDetails() {
		return details;
	}
}
