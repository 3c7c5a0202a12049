package com.baidu.appx.download;

import android.view.View;

import com.baidu.appx.view.DownloadItemView;

final class RetryClickListener implements View.OnClickListener {

    private final DownloadItemView app;

    final DownloadListAdapter adapter;

    RetryClickListener(DownloadListAdapter adapter, DownloadItemView app) {
        this.adapter = adapter;
        this.app = app;
    }

    @Override
    public final void onClick(View view) {
        // Acts only on paused, waiting or failed items: it clears the remaining-time text and
        // shows the state's display name in the size view. Other states are ignored.
        if ((this.app.getActionView().getAppInfo().state == AppState.PAUSE) || (this.app.getActionView().getAppInfo().state == AppState.WAITTING) || (this.app.getActionView().getAppInfo().state == AppState.FAILED)) {
            this.app.getLeftTimeView().setText("");
            this.app.getSizeView().setText(this.app.getActionView().getAppInfo().state.displayName);
        }
    }
}
