/*
 * Stand-in for the N store in-app purchase helper (NIAPHelper), the calls IAPNaver makes. The store
 * answers unpaid: a payment is canceled, no purchase is owned. It knows every product code asked
 * for, unless a test's own setKnownProducts call names the only ones it knows.
 */
package com.naver.android.appstore.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NIAPHelper {
	public interface OnInitializeFinishedListener {
		void onSuccess();
		void onFail(NIAPHelperErrorType errorType);
	}

	public interface RequestPaymentListener {
		void onSuccess(Purchase purchase);
		void onCancel();
		void onFail(NIAPHelperErrorType errorType);
	}

	public interface GetProductDetailsListener {
		void onSuccess(List<Product> validProducts, List<InvalidProduct> invalidProducts);
		void onFail(NIAPHelperErrorType errorType);
	}

	public interface GetPurchasesListener {
		void onSuccess(List<Purchase> purchases);
		void onFail(NIAPHelperErrorType errorType);
	}

	public interface GetSinglePurchaseListener {
		void onSuccess(Purchase purchase);
		void onFail(NIAPHelperErrorType errorType);
	}

	public interface ConsumeListener {
		void onSuccess(Purchase purchase);
		void onFail(NIAPHelperErrorType errorType);
	}

	private static List<String> knownProducts = null;

	/** Names the only product codes the store knows; null: it knows every code. */
	public static void setKnownProducts(String... codes) {
		knownProducts = codes == null ? null : Arrays.asList(codes);
	}

	/**
	 * The public key is ignored here; the real helper checks purchase signatures with it.
	 */
	public NIAPHelper(Context context, String publicKey) {
	}

	public void initialize(OnInitializeFinishedListener listener) {
		// This stub always reports success; the real helper can fail, for example when the store
		// app must be installed or updated.
		listener.onSuccess();
	}

	/** The stand-in store is always installed and current: nothing to install. */
	public void updateOrInstallAppstore(Activity activity) {
	}

	/** The stand-in opens no payment screen, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void terminate() {
	}

	/** The user closes the payment screen without paying. */
	public void requestPayment(Activity activity, String productCode, String developerPayload, int requestCode, RequestPaymentListener listener) {
		listener.onCancel();
	}

	public void getProductDetailsAsync(List<String> productCodes, GetProductDetailsListener listener) {
		List<Product> valid = new ArrayList<Product>();
		List<InvalidProduct> invalid = new ArrayList<InvalidProduct>();
		for (String code : productCodes) {
			if (knownProducts == null || knownProducts.contains(code))
				valid.add(new Product(code));
			else
				invalid.add(new InvalidProduct(code));
		}
		listener.onSuccess(valid, invalid);
	}

	public void getPurchasesAsync(GetPurchasesListener listener) {
		listener.onSuccess(new ArrayList<Purchase>());
	}

	public void getSinglePurchaseAsync(String paymentSeq, GetSinglePurchaseListener listener) {
		listener.onFail(NIAPHelperErrorType.PURCHASE_NOT_FOUND);
	}

	public void consumeAsync(Purchase purchase, ConsumeListener listener) {
		listener.onFail(NIAPHelperErrorType.PURCHASE_NOT_FOUND);
	}
}
