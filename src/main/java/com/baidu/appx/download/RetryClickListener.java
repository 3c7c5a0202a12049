package com.baidu.appx.download;

import android.view.View;

import com.baidu.appx.view.DownloadItemView;

final class RetryClickListener implements View.OnClickListener {

    private final DownloadItemView itemView;

    final DownloadListAdapter adapter;

    RetryClickListener(DownloadListAdapter adapter, DownloadItemView itemView) {
        this.adapter = adapter;
        this.itemView = itemView;
    }

    @Override
    public final void onClick(View view) {
        // Acts only on paused, waiting or failed items: it clears the remaining-size text and
        // shows the state's display name in the status view. Other states are ignored.
        if ((this.itemView.getActionView().getAppInfo().state == AppState.PAUSE) || (this.itemView.getActionView().getAppInfo().state == AppState.WAITTING) || (this.itemView.getActionView().getAppInfo().state == AppState.FAILED)) {
            this.itemView.getRemainingSizeView().setText("");
            this.itemView.getStatusView().setText(this.itemView.getActionView().getAppInfo().state.displayName);
        }
    }
}
