/*
 * Stand-in for the N store's purchase record (its receipt JSON and signature).
 */
package com.naver.android.appstore.iap;

public class Purchase {
	private final String json;
	private final String signature;

	public Purchase(String json, String signature) {
		this.json = json;
		this.signature = signature;
	}

	public String getOriginalPurchaseAsJsonText() {
		return json;
	}

	public String getSignature() {
		return signature;
	}
}
