package com.baidu.appx.download;

import android.content.Context;
import android.content.Intent;

/**
 * Launches the app whose package name the payload gives, adding FLAG_ACTIVITY_NEW_TASK so that a
 * non-Activity context can start it. The callback is never called.
 */
public class OpenAppAction extends AbstractAction<AppIdRequest> {

	@Override
	protected final void execute(Context context,
			ActionRequest actionRequest, ResultCallback resultCallback,
			AppIdRequest req) {

		try {
			String packageName = req.packageName;

			// getLaunchIntentForPackage returns null when the package is absent or has no launcher
			// entry; the resulting exception is caught and only printed.
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
