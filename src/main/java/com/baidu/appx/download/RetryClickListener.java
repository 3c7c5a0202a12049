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
        // Acts only on paused, waiting or failed items: it clears the remaining-size text and
        // shows the state's display name in the status view. Other states are ignored.
        if ((this.app.getActionView().getAppInfo().state == AppState.PAUSE) || (this.app.getActionView().getAppInfo().state == AppState.WAITTING) || (this.app.getActionView().getAppInfo().state == AppState.FAILED)) {
            this.app.getRemainingSizeView().setText("");
            this.app.getStatusView().setText(this.app.getActionView().getAppInfo().state.displayName);
        }
    }
}
