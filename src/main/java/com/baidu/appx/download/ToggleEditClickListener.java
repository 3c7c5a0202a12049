package com.baidu.appx.download;

import android.view.View;

import com.baidu.appx.manager.DownloadManagerView;

/**
 * An {@link View.OnClickListener} which toggle the edit status of {@link DownloadManagerView}
 * 
 */
public final class ToggleEditClickListener implements View.OnClickListener {
    final DownloadManagerView adapter;

    public ToggleEditClickListener(DownloadManagerView adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        // Toggles first and then reads isExpanded, so the button shows the label matching the new
        // state.
        DownloadManagerView.getAdapter(adapter).toggleExpanded();
        DownloadManagerView.getEditButton(adapter).setText(
                DownloadManagerView.getAdapter(adapter).isExpanded() ? "完成" : "编辑");
    }

}
