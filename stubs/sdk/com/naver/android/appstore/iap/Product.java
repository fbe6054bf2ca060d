/*
 * Stand-in for the N store's registered product, as its product look-up answers it.
 */
package com.naver.android.appstore.iap;

public class Product {
	private final String productCode;

	public Product(String productCode) {
		this.productCode = productCode;
	}
}
