package com.baidu.appx.download;

import android.content.Context;

/**
 * Only reports an empty result to the callback, if one is given; the context and payload are
 * unused.
 */
public class RefreshAction extends AbstractAction {

	@Override
	protected final void execute(Context context, ActionRequest action,
			ResultCallback resultCallback, Object payload) {
		if (resultCallback != null) {
			resultCallback.onResult(action, "");
		}
	}
}
