/* Stand-in for the Facebook SDK's ShareDialog (see FacebookDialogBase for how it ends). */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialogBase<Sharer.Result> {
	public static final int REQUEST_CODE = 0xFB02;

	public enum Mode {
		AUTOMATIC
	}

	public ShareDialog(Activity activity) {
		super(activity, REQUEST_CODE, "com.facebook.SHARE");
	}

	/**
	 * This stub ignores the mode, unlike the SDK, which picks a dialog by it.
	 */
	public void show(ShareLinkContent content, Mode mode) {
		start(content.getShown());
	}

	@Override
	protected Sharer.Result result(String id) {
		return new Sharer.Result(id);
	}
}
