/* Stand-in for the Facebook SDK's ShareLinkContent: what the share dialog shows, as extras of its screen. */
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public final class ShareLinkContent {
	private final Bundle shown;

	private ShareLinkContent(Bundle shown) {
		this.shown = shown;
	}

	public Bundle getShown() {
		return new Bundle(shown);
	}

	public static class Builder {
		private final Bundle shown = new Bundle();

		public Builder setContentDescription(String description) {
			shown.putString("description", description);
			return this;
		}

		public Builder setContentTitle(String title) {
			shown.putString("title", title);
			return this;
		}

		/**
		 * Here a null Uri becomes the string "null", while the SDK's builder keeps the null Uri.
		 */
		public Builder setImageUrl(Uri imageUrl) {
			shown.putString("picture", String.valueOf(imageUrl));
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			shown.putString("link", String.valueOf(contentUrl));
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(new Bundle(shown));
		}
	}
}
