/*
 * Starts a download described by an AppDetail payload. It copies the detail into a new AppInfo,
 * saves the request's callback name in shared preferences and checks DownloadManager2 for an
 * existing entry. Only when none exists does it register a DownloadStatusListener2 and queue the
 * download.
 */
package com.baidu.appx.download;

import android.content.Context;

public class DownloadAppAction extends AbstractAction<AppDetail> {

	@Override
	protected final void execute(Context context, ActionRequest actionRequest, ResultCallback resultCallback, AppDetail detail) {
		AppInfo appInfo = new AppInfo();

		// parseInt throws NumberFormatException for a non-numeric id. This type is also the key
		// DownloadStatusListener2 matches tasks on.
		appInfo.type = Integer.parseInt(detail.appId);
		appInfo.packageName = detail.packageName;
		appInfo.id = detail.downloadUrl;
		appInfo.version = detail.iconUrl;
		appInfo.url = detail.appName;
		appInfo.totalSize = detail.fileSize;
		// With upgrade 1 the timestamp is 0; otherwise it takes advAward, e.g. upgrade 0 and
		// advAward 30 give 30.
		appInfo.timestamp = detail.upgrade == 1 ? 0 : detail.advAward;
		appInfo.tag = detail.description;
		appInfo.iconUrl = detail.versionCode;
		appInfo.flag = detail.isOpen;
		
		// commit writes synchronously. InstallAppAction writes the same file and key, so the
		// latest request of either kind wins.
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(prefKey, actionRequest.callbackName).commit();
		

		DownloadManager2 manager = DownloadManager2.getInstance();

		// If an entry already exists, nothing is queued and this request's callback is never
		// called.
		if (manager.findDownloading(appInfo.id) == null 
				&& manager.findFinished(appInfo.packageName) == null ){
			
			manager.addObserver(new DownloadStatusListener2(this, appInfo, resultCallback, detail, context, actionRequest));
			manager.addDownload(context, appInfo);
		}
	}

	private final String prefKey = "refresh_ad_state";
	private final String prefName = "provider_center";
}
