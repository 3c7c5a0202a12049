/*
 * Click handler for a DownloadButton. It reads the button's mode and the app's state, asks
 * DownloadManager2 to start, pause, install or dismiss the task, and then forwards the click to
 * the button's extra listener.
 */
package com.baidu.appx.download;

import android.view.View;

import com.baidu.appx.view.DownloadButton;

public final class DownloadClickListener implements View.OnClickListener {

	final DownloadButton owner;
	
	public DownloadClickListener(DownloadButton owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		switch (DownloadButton.getMode(owner)) {
		case NORMAL:
			// Start and pause refresh the button at once; install does not. INSTALLED and
			// WAITTING, which AppState marks non-clickable, do nothing.
			switch (DownloadButton.getAppInfo(owner).state) {
			case DISPLAY: 
			case PAUSE: 
			case FAILED: 
			case UPDATEABLE:
				DownloadManager2.getInstance().addDownload(owner.getContext(), DownloadButton.getAppInfo(owner));
				owner.refresh(DownloadButton.getAppInfo(owner));
				break;
			case DOWNLOADING:
				DownloadManager2.getInstance().pauseDownload(owner.getContext(), DownloadButton.getAppInfo(owner));
				owner.refresh(DownloadButton.getAppInfo(owner));
				break;
			case COMPLETED:
				DownloadManager2.getInstance().installTask(owner.getContext(), DownloadButton.getAppInfo(owner));
				break;
			case INSTALLED:
			case WAITTING:
			default: 
				break;
			}
			break;
		case CANCEL:
			// CANCEL and DELETE differ only in the boolean passed to dismissTask.
			DownloadManager2.getInstance().dismissTask(owner.getContext(), DownloadButton.getAppInfo(owner), true);
			break;
		case DELETE:
			DownloadManager2.getInstance().dismissTask(owner.getContext(), DownloadButton.getAppInfo(owner), false);
			break;
		default:
			break;
		}
		// The extra listener runs after every click, even when no download call was made.
		if (DownloadButton.getExtraListener(owner) != null) {
			DownloadButton.getExtraListener(owner).onClick(v);
		}
	}
}
