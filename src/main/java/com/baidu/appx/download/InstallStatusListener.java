package com.baidu.appx.download;

import org.json.JSONObject;

/**
 * Waits for a task with the same type as the installed AppInfo to reach INSTALLED, then sends the
 * JSON reply prepared by InstallAppAction to the callback.
 */
final class InstallStatusListener implements DownloadManager2.DownloadObserver {
	private final AppInfo downloadInfo;
	private final AbstractAction.ResultCallback callback;
	private final ActionRequest request;
	private final JSONObject result;
	
	InstallStatusListener(InstallAppAction owner, AppInfo downloadInfo, AbstractAction.ResultCallback callback, ActionRequest request, JSONObject result) {
		this.downloadInfo = downloadInfo;
		this.callback = callback;
		this.request = request;
		this.result = result;
	}

	@Override
	public final void onTaskChanged(AppInfo task) {
		// Matching is by type alone, and nothing in this class removes the observer after it
		// fires.
		if (this.downloadInfo.type == task.type
				&& task.state == AppState.INSTALLED && callback != null) {
			callback.onResult(request, result.toString());
		}
	}
}
