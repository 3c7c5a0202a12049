/*
 * Gives activities a title-less window whose root is a FrameLayout. The content view sits at index
 * 0, with optional progress and load-failed overlays stacked above it. Every setContentView
 * variant adds into that frame, so subclasses must call super.onCreate before setting content.
 * Each resume also asks DownloadManager2 to clear finished downloads, and the retry control on the
 * failed view hides that view again.
 */
package com.baidu.appx;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.baidu.appx.download.BaseActivityClickListener;
import com.baidu.appx.download.DownloadManager2;
import com.baidu.appx.download.Theme;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {

	private FrameLayout rootLayout;
	private View progressView;
	private View loadFailedView;
	private boolean ready = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is attached to the window, so it comes
		// before the root frame is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(Theme.Colors.colorWindowBackground);
		// Calls the Activity version directly because this class's own setContentView adds its
		// argument into rootLayout, which would try to add the frame to itself.
		super.setContentView(rootLayout);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		DownloadManager2.getInstance().clearFinished(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void setContentView(int layoutResID) {
		View content = LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(content);
	}

	@Override
	public void setContentView(View content) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Index 0 places the content beneath overlays already added by setProgressView or
		// setLoadFailedView. Unlike the two-argument variant, this one never removes an earlier
		// child.
		rootLayout.addView(content, 0, layoutParams);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// With three children (content, progress, failed), the child at index 0 is taken as the
		// old content and dropped before the new view goes in at index 0.
		if (rootLayout.getChildCount() >= 3) {
			rootLayout.removeViewAt(0);
		}
		rootLayout.addView(view, 0, params);
	}

	/**
	 * 设置预加载显示内容
	 * 
	 * @param view
	 *            预加载内容
	 */
	public void setProgressView(View view) {
		if (this.progressView != null) {
			rootLayout.removeView(this.progressView);
		}
		this.progressView = view;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		// Added without an index, so it lands on top of existing children; it starts hidden until
		// a caller shows it.
		rootLayout.addView(this.progressView, layoutParams);
		this.progressView.setVisibility(View.INVISIBLE);
	}

	/**
	 * 设置加载失败显示内容
	 * 
	 * @param view
	 *            加载失败内容
	 */
	public void setLoadFailedView(View view) {
		if (loadFailedView != null) {
			rootLayout.removeView(loadFailedView);
		}

		loadFailedView = view;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT,
				Gravity.CENTER);
		rootLayout.addView(loadFailedView, layoutParams);

		// The child with id -1 is treated as the retry control; a view without one simply gets no
		// listener.
		View retry = view.findViewById(-1);
		if (retry != null) {
			retry.setOnClickListener(retryListener);
		}
		
		loadFailedView.setVisibility(View.INVISIBLE);
	}	

	public final void hideLoadFailedView() {
		if (loadFailedView != null) {
			loadFailedView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Built during field initialization with this activity, so a click on retry hides this
	 * activity's failed view.
	 */
	private View.OnClickListener retryListener =
			new BaseActivityClickListener(this);
}
