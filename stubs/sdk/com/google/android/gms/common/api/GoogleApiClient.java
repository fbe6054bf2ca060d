/*
 * Stand-in for Google Play services' GoogleApiClient. connect() succeeds only when a test has
 * signed an account in (Plus.signIn); otherwise it fails with SIGN_IN_REQUIRED, whose resolution
 * is the account screen. Results reach the registered listeners on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final List<ConnectionCallbacks> _callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> _listeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
			_callbacks.add(cb);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			_listeners.add(listener);
			return this;
		}

		/**
		 * This stub ignores the API, while the SDK records it, and its build() rejects a client
		 * with none.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		/**
		 * This stub ignores the scope, while the SDK requests it at sign-in.
		 */
		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder _b;
	private volatile boolean _connecting, _connected;

	private GoogleApiClient(Builder b) {
		_b = b;
	}

	public boolean isConnecting() {
		return _connecting;
	}

	public boolean isConnected() {
		return _connected;
	}

	public void connect() {
		if (_connecting || _connected)
			return;
		_connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!_connecting)
					return;
				_connecting = false;
				if (Plus.isSignedIn()) {
					_connected = true;
					for (ConnectionCallbacks cb : _b._callbacks)
						cb.onConnected(null);
				} else {
					ConnectionResult r = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							new Intent("com.google.android.gms.SIGN_IN"));
					for (OnConnectionFailedListener l : _b._listeners)
						l.onConnectionFailed(r);
				}
			}
		});
	}

	public void disconnect() {
		_connecting = false;
		_connected = false;
	}
}
