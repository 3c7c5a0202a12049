/*
 * Reports finished download states to the offer wall page by calling a JavaScript callback in the
 * view's WebView. Changes to waiting, paused or downloading are ignored.
 */
package com.baidu.appx.download;

import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.appx.view.OfferWallView;

public final class DownloadStatusListener implements DownloadManager2.DownloadObserver {

    final OfferWallView view;

    public DownloadStatusListener(OfferWallView view) {
        super();
        this.view = view;
    }

    @Override
    public void onTaskChanged(AppInfo app) {
        if (app.state != AppState.WAITTING && app.state != AppState.PAUSE && app.state != AppState.DOWNLOADING) {
            // 非下载状态
            JSONObject data = new JSONObject();
            try {
                int status = AppStatus.getAppStatus(this.view.getContext(), app.packageName, app.iconUrl, app.flag);
                data.put("id", app.type);
                data.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String script = ServiceManager.getSdkConfig().getStatusCallbackName(this.view.getContext());
            // Produces javascript:name('{"id":…,"status":…}'), with the JSON passed as one
            // single-quoted string. If a put failed, the object may be empty or hold only id.
            String url = "javascript:" + script + "('" + data.toString() + "')";
            OfferWallView.getWebView(this.view).loadUrl(url);
        }
    }

}
