/* Stand-in for Google Play services' PendingResult: hands its result to the callback on the main thread. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
	private final R _result;

	public PendingResult(R result) {
		_result = result;
	}

	public void setResultCallback(final ResultCallback<R> cb) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cb.onResult(_result);
			}
		});
	}
}
