/*
 * Keeps one process-wide list of installed user apps, built lazily, and answers lookups by package
 * name. getApps fills the list once from PackageManager. It skips this app itself, and it puts
 * system and updated system packages into systemPackages instead. refresh drops the list and
 * rebuilds it. findApp searches the cached list first and, on a miss, asks PackageManager
 * directly, so apps installed after the list was built are still found. Every method that reads or
 * writes the list is synchronized on the instance.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppInfoCache {

    private List<AppInfo> apps;

    private static AppInfoCache instance;

    private List<String> systemPackages = new ArrayList<String>();

    private AppInfoCache() {

    }

    /**
     * Creates the single instance on the first call. The second null check inside the lock keeps
     * two threads that both saw null from each creating one.
     */
    public static AppInfoCache getInstance() {
        if (instance == null) {
            synchronized (AppInfoCache.class) {
                if (instance == null) {
                    instance = new AppInfoCache();
                }
            }
        }
        return instance;
    }

    public final synchronized void refresh(Context ctx) {
        apps = null;
        getApps(ctx);
    }

    public final boolean containsApp(Context ctx, String pckName) {
        return findApp(ctx, pckName) != null;
    }

    /**
     * Returns the same list object on every call until refresh, so callers share it.
     */
    public final synchronized List<AppInfo> getApps(Context ctx) {
        if (apps == null) {
            apps = new ArrayList<AppInfo>();
            systemPackages.clear();
            PackageManager pckManager = ctx.getPackageManager();
            List<ApplicationInfo> list = pckManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (ApplicationInfo appInfo : list) {
                if (appInfo.packageName.equals(ctx.getApplicationInfo().packageName)) {
                    continue;
                }
                // A package that disappears between listing and getPackageInfo throws
                // NameNotFoundException and is silently left out.
                try {
                    boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    boolean isUpdatedSystem = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                    if (isSystem || isUpdatedSystem) {
                        systemPackages.add(appInfo.packageName);
                        continue;
                    }
                    AppInfo info = buildAppInfo(ctx, appInfo, true);
                    apps.add(info);
                } catch (final PackageManager.NameNotFoundException e) {
                }
            }
        }
        return apps;
    }

    public final AppInfo getApp(Context ctx, String pckName) {
        return findApp(ctx, pckName);
    }

    /**
     * Returns null when the package is neither cached nor installed. A hit from the fallback is
     * built without a size and is not added to the cache.
     */
    private synchronized AppInfo findApp(Context ctx, String pckName) {
        AppInfo target = null;
        if (apps != null) {
            for (AppInfo appInfo : apps) {
                if (appInfo.packageName.equals(pckName)) {
                    target = appInfo;
                    break;
                }
            }
        }

        if (target == null) {
            PackageManager pckManager = ctx.getPackageManager();
            try {
                ApplicationInfo applicationInfo = pckManager.getApplicationInfo(pckName, 0);
                target = buildAppInfo(ctx, applicationInfo, false);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return target;
    }

    /**
     * Copies package data into AppInfo: versionName into description, versionCode into appId and
     * the label into url. With calSize, totalSize is the length of the file at publicSourceDir,
     * which File.length reports as 0 when the file cannot be read.
     */
    private static AppInfo buildAppInfo(Context ctx, ApplicationInfo appInfo, boolean calSize) throws PackageManager.NameNotFoundException {

        PackageManager pckManager = ctx.getPackageManager();
        PackageInfo pckInfo = pckManager.getPackageInfo(appInfo.packageName, 0);

        AppInfo info = new AppInfo();
        info.description = pckInfo.versionName;
        info.appId = pckInfo.versionCode;
        info.packageName = appInfo.packageName;
        String title = appInfo.loadLabel(pckManager).toString();
        info.url = title;
        if (calSize) {
            String realPath = appInfo.publicSourceDir;
            File realFile = new File(realPath);
            long totalSize = realFile.length();
            info.totalSize = totalSize;
        }
        return info;
    }

}
