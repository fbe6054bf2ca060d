/*
 * Stand-in for the T store in-app payment library that IAPTstore calls. It answers unpaid: the
 * user closes the payment screen without paying.
 */
package com.tstore.payment;

import android.app.Activity;

public class TstorePayment {
	public interface PaymentListener {
		/** Paid: the store's transaction id and its signed receipt. */
		void onSuccess(String txId, String receipt);
		void onCancel();
		void onFail(String code, String message);
	}

	public TstorePayment(Activity activity) {
	}

	public void requestPayment(String productId, String serial, PaymentListener listener) {
		listener.onCancel();
	}
}
