/*
 * Installs an already downloaded app named by package. It stores the callback name in shared
 * preferences and prepares the JSON reply. If the download history has the package, it starts
 * installation and registers an InstallStatusListener to send that reply.
 */
package com.baidu.appx.download;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallAppAction extends AbstractAction<AppIdRequest> {

	@Override
	protected final void execute(Context context, ActionRequest actionRequest, 
			ResultCallback resultCallback, AppIdRequest req) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(prefKey,actionRequest.callbackName).commit();
		
		// The reply is fixed before installation starts, e.g. id 12 gives an object holding id 12
		// and status 2, and it is sent only on INSTALLED.
		JSONObject result = new JSONObject();
		try {
			result.put("id", req.appId);
			result.put("status", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AppInfo appInfo = DownloadManager2.getInstance().findHistory(req.packageName);
		// Without a history entry nothing is installed and the callback never fires.
		if (appInfo != null) {
			DownloadManager2.getInstance().installTask(context, appInfo);
			DownloadManager2.getInstance().addObserver(new InstallStatusListener(this, appInfo, resultCallback, actionRequest, result));
		}
	}
	
	private final String prefKey = "refresh_ad_state";
	private final String prefName = "provider_center";
}
