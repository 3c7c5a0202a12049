/*
 * Reports apps to the server through AdApi. The app list holds the package names of AppInfoCache's
 * apps, while a single new download is reported only for a non-banner ad app.
 */
package com.baidu.appx.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用列表服务
 */
public final class AppListService {

    /**
     * 上传已安装的 (非系统) 应用列表
     */
    public static void uploadAppList(Context context, ResultCallback<Object> callback) {
        List<String> packages = new ArrayList<String>();
        for (AppInfo app : AppInfoCache.getInstance().getApps(context)) {
            packages.add(app.packageName);
        }
        AdApi.reportAppList(context, packages, callback);
    }

    /**
     * 新加入下载的应用上报服务器 (action 1007, 以应用 id 上报)。带广告 id 的 (横幅广告) 已由横幅自己上报,
     * 两个 id 都为 0 的不是广告应用, 均不再上报
     */
    public void addApp(Context context, int appId, int advId) {
        // For example, appId 12 with advId 0 is reported, but advId 5 or appId 0 is not.
        if (advId == 0 && appId != 0) {
            AdApi.reportAdInstall(context, appId, null, null);
        }
    }
}
