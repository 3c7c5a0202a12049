/*
 * Click handler that switches the download list's edit mode and relabels the edit button to match.
 */
package com.baidu.appx.download;

import android.view.View;

import com.baidu.appx.manager.DownloadManagerView;

/**
 * An {@link View.OnClickListener} which toggle the edit status of {@link DownloadManagerView}
 * 
 */
public final class ToggleEditClickListener implements View.OnClickListener {
    final DownloadManagerView view;

    public ToggleEditClickListener(DownloadManagerView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        DownloadManagerView.getAdapter(view).toggleExpanded();
        // Read after the toggle, so the label shows the new state: "完成" while expanded, "编辑"
        // otherwise.
        DownloadManagerView.getEditButton(view).setText(
                DownloadManagerView.getAdapter(view).isExpanded() ? "完成" : "编辑");
    }

}
