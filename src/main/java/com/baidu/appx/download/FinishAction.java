/*
 * Finishes the host when the context is an Activity, then reports an empty result to the callback
 * if one is given.
 */
package com.baidu.appx.download;

import android.app.Activity;
import android.content.Context;

public class FinishAction extends AbstractAction {

	@Override
	protected final void execute(Context context, ActionRequest action, ResultCallback resultCallback, Object payload) {
		if (context instanceof Activity) {
			((Activity) context).finish();
		}

		if (resultCallback != null) {
			resultCallback.onResult(action, "");
		}
	}
	
}
