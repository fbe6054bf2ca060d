/*
 * Stand-in for the Kakao game-shop payment screen, which KakaoAPI.requestPayment starts for a
 * result. Nothing is ever paid here: the screen closes at once with RESULT_CANCELED.
 */
package com.kakao.gameshop;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
