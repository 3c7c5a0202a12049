/*
 * Derives an integer status for a package from the cached AppInfo and the download history.
 */
package com.baidu.appx.download;

import android.content.Context;

public final class AppStatus {
	public static int getAppStatus(Context context, String packageName, String versionCode, int isOpen) {
		AppInfo appInfo = AppInfoCache.getInstance().getApp(context, packageName);
		// Starts at 1 and keeps it whenever the package is in the history. With no cache entry the
		// result is 0 or 1. If isLessThan(appId, versionCode) holds it is 1 or 3. Otherwise isOpen
		// 1 gives 4 and any other value gives 2.
		int result = 1;
		if (appInfo != null) {
			
			if (FormatUtils.isLessThan(appInfo.appId, versionCode)) {
				result = isInstalled(packageName) ? result : 3;
				
			} else {
				
				result = isOpen == 1 ? 4 : 2;
			}
		} else {
			result = isInstalled(packageName) ? result : 0;
		}

		return result;
	}
	
	/**only for downloadmanger installed.*/
	private static boolean isInstalled(String packageName) {
		AppInfo info = DownloadManager2.getInstance().findHistory(packageName);
		return info != null;
	}
	
}
