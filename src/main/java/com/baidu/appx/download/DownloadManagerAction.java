/*
 * Opens the screen given by AdWallIntents.createAdWallIntent. It ignores the payload and the
 * callback, and does nothing when the context is null.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.content.Intent;

public class DownloadManagerAction extends AbstractAction {

	@Override
	protected final void execute(Context context, ActionRequest action, ResultCallback resultCallback, Object payload) {
		if (context != null) {
			final Intent baseIntent = AdWallIntents.createAdWallIntent(context);
			context.startActivity(baseIntent);
		}
	}
}
