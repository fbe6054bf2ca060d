/*
 * Stand-in for the Facebook SDK's dialog base (share and game request dialogs). A dialog's screen
 * is started for result and answered through the CallbackManager: canceled, unless a test's own
 * acceptNextDialog(id) or failNextDialog(message) says how the next dialog ends.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookDialogBase<RESULT> {
	private static String nextId, nextError;
	private final Activity activity;
	private final int requestCode;
	private final String action;

	protected FacebookDialogBase(Activity activity, int requestCode, String action) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.action = action;
	}

	/** Test's own call: the next dialog is accepted, with this post or request id. */
	public static void acceptNextDialog(String id) {
		nextId = id;
		nextError = null;
	}

	/** Test's own call: the next dialog ends in an error with this message. */
	public static void failNextDialog(String message) {
		nextId = null;
		nextError = message;
	}

	protected abstract RESULT result(String id);

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
		callbackManager.register(requestCode, new CallbackManager.Screen() {
			@Override
			public void onResult(int resultCode, Intent data) {
				String id = nextId, error = nextError;
				nextId = nextError = null;
				if (error != null)
					callback.onError(new FacebookException(error));
				else if (resultCode == Activity.RESULT_OK && id != null)
					callback.onSuccess(result(id));
				else
					callback.onCancel();
			}
		});
	}

	protected void start(Bundle shown) {
		activity.startActivityForResult(new Intent(action).putExtras(shown), requestCode);
	}
}
