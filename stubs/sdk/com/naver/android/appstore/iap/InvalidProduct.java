/*
 * Stand-in for the N store's answer for a product code it does not know.
 */
package com.naver.android.appstore.iap;

public class InvalidProduct {
	private final String productCode;

	public InvalidProduct(String productCode) {
		this.productCode = productCode;
	}

	public String getProductCode() {
		return productCode;
	}
}
