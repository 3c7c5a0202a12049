/*
 * Preloads the data the download view needs: refresh first loads the persisted download state, if
 * it is not already loaded, and then fills the app cache when it is empty.
 */
package com.baidu.appx.download;

import android.content.Context;

import java.util.List;

/**
 * Default loader loads download manager view related data
 * 
 */
public class AdLoader extends AbstractLoader {

    /**
     * Refreshes the shared app cache only when it has nothing yet (null or empty list), so
     * repeated refreshes reuse the apps already cached.
     */
    private synchronized void loadAds(Context context) {
        final List<AppInfo> apps = AppInfoCache.getInstance().getApps(context);
        if (apps == null || apps.isEmpty()) {
            AppInfoCache.getInstance().refresh(context);
        }
    }

    /**
     * The isLoaded check skips the call once state is loaded; loadState also guards itself with
     * the same flag.
     */
    private synchronized void loadDownloads(Context context) {
        if ( !DownloadManager2.getInstance().isLoaded()) {
            DownloadManager2.getInstance().loadState(context);
        }
    }

    /**
     * Only forces the singleton to be built, whose constructor registers its listener with
     * DownloadManager.
     */
    public static void initDownloadManager() {
        DownloadManager2.getInstance();
    }

    /**
     * Refresh data of download view
     * 
     * @param context
     *        The download context
     */
    public final synchronized void refresh(final Context context) {
        // Downloads are loaded before the app cache.
        loadDownloads(context);
        loadAds(context);
    }
}
