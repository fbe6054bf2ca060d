/* Stand-in for the Facebook SDK's GameRequestContent: what the request dialog shows, as extras of its screen. */
package com.facebook.share.model;

import android.os.Bundle;

public final class GameRequestContent {
	/**
	 * This stub has only TURN, while the SDK's enum also has SEND and ASKFOR.
	 */
	public enum ActionType {
		TURN
	}

	private final Bundle shown;

	private GameRequestContent(Bundle shown) {
		this.shown = shown;
	}

	public Bundle getShown() {
		return new Bundle(shown);
	}

	public static class Builder {
		private final Bundle shown = new Bundle();

		public Builder setMessage(String message) {
			shown.putString("message", message);
			return this;
		}

		public Builder setTitle(String title) {
			shown.putString("title", title);
			return this;
		}

		public Builder setActionType(ActionType actionType) {
			shown.putString("action_type", actionType.name());
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(new Bundle(shown));
		}
	}
}
