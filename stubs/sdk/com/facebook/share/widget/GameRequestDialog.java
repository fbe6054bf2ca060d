/* Stand-in for the Facebook SDK's GameRequestDialog (see FacebookDialogBase for how it ends). */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialogBase<GameRequestDialog.Result> {
	public static final int REQUEST_CODE = 0xFB03;

	public static final class Result {
		private final String requestId;

		Result(String requestId) {
			this.requestId = requestId;
		}

		public String getRequestId() {
			return requestId;
		}
	}

	public GameRequestDialog(Activity activity) {
		super(activity, REQUEST_CODE, "com.facebook.GAME_REQUEST");
	}

	public void show(GameRequestContent content) {
		start(content.getShown());
	}

	@Override
	protected Result result(String id) {
		return new Result(id);
	}
}
