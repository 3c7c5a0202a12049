/*
 * Observer that DownloadAppAction registers with DownloadManager2 for one download. When a task
 * with the same type becomes COMPLETED or INSTALLED, it reports the app id and a freshly computed
 * AppStatus code to the action's callback as a JSON string.
 */
package com.baidu.appx.download;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class DownloadStatusListener2 implements DownloadManager2.DownloadObserver {
	private final AppInfo downloadInfo;
	private final AbstractAction.ResultCallback callback;
	private final Context context;
	private final ActionRequest request;
	private final AppDetail remoteApp;
	
	DownloadStatusListener2(DownloadAppAction owner,
			AppInfo downloadInfo, AbstractAction.ResultCallback callback, AppDetail remoteApp,
			Context context, ActionRequest request) {
		this.downloadInfo = downloadInfo;
		this.callback = callback;
		this.remoteApp = remoteApp;
		this.context = context;
		this.request = request;
	}

	@Override
	public final void onTaskChanged(AppInfo task) {
		//installed状态也通知
		if (this.downloadInfo.type == task.type && callback != null && (task.state == AppState.COMPLETED || task.state == AppState.INSTALLED)) {
			// The status is computed at notification time, so a COMPLETED notice and a later
			// INSTALLED notice can report different codes.
			JSONObject result = new JSONObject();
			try {
				result.put("id", remoteApp.appId);
				result.put("status", AppStatus.getAppStatus(context, remoteApp.packageName, remoteApp.versionCode, remoteApp.isOpen));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sent even if a put threw, in which case the string holds only the keys added before
			// the failure.
			callback.onResult(request, result.toString());
		}
	}
}
