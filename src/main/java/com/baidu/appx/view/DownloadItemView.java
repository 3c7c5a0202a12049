/*
 * Builds one row of a download list entirely in code and fills it from an AppInfo. The constructor
 * lays out a fixed tree: an icon on the left, a DownloadButton on the right, and between them a
 * title, a ProgressBarView and a bottom line with remaining size on the left and status on the
 * right, followed by a one-pixel divider. Callers recycle a row by calling reset and then either
 * bind, which refreshes only the fast-changing download figures, or bindMode, which fills the
 * whole row for group 0 or group 1 and sets the button mode from the editing flag. The getters
 * hand out the button and the two small text views so an owner can update them in place.
 */
package com.baidu.appx.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.appx.download.AppInfo;
import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.DrawableLoader;
import com.baidu.appx.download.DrawableUtils;
import com.baidu.appx.download.AppState;
import com.baidu.appx.download.FormatUtils;
import com.baidu.appx.download.ImageLoader;
import com.baidu.appx.download.NinePatchLoader;
import com.baidu.appx.download.ServiceManager;
import com.baidu.appx.download.Theme;

/**
 * 布局内部添加的子控件
 * 
 */
public final class DownloadItemView extends LinearLayout {

	/**
	 * Shared by every row and reassigned each time a row is constructed; reset puts it back into
	 * the icon so a recycled row shows the default image until its own icon loads.
	 */
	private static Drawable defaultIcon;

	/**
	 * 左边的小图标
	 */
	private ImageView icon;

	/**
	 * 安装/打开
	 */
	private DownloadButton actionView;

	/**
	 * 文件夹名称，或者下载包的名称
	 */
	private TextView titleView;

	/**
	 * 下载进度条
	 */
	private ProgressBarView progressBar;

	/**
	 * 剩余大小
	 */
	private TextView remainingSizeView;

	/**
	 * 下载速度和剩余时间，或者状态文字
	 */
	private TextView statusView;

	/**
	 * The view tree is built once here; every later call only changes text, images, progress and
	 * visibility of these children.
	 */
	public DownloadItemView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		// 创建图标，标题，下载按钮
		RelativeLayout layout = new RelativeLayout(context);
		// Fixed 68dp row height; the middle column uses the same height so its title at the top
		// and size line at the bottom stay inside the row.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dipToPx(context, 68));
		layout.setLayoutParams(linearLayoutParams);

		// Loaded from the resource package named by ServiceManager and kept in the static field
		// that reset also uses.
		defaultIcon = DrawableLoader.loadDrawable(getContext(), 
				ServiceManager.getInstance().getResourcePackage(), "default_icon.png");
		ImageView iconImage = new ImageView(getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				DensityUtil.dipToPx(getContext(), 52), DensityUtil.dipToPx(getContext(), 52));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.leftMargin = DensityUtil.dipToPx(getContext(), 16);
		iconImage.setLayoutParams(layoutParams);
		iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
		iconImage.setImageDrawable(defaultIcon);
		// 10001 here and 10002 on the button are the ids that the middle column's RIGHT_OF and
		// LEFT_OF rules refer to, so they must be changed together or the column would no longer
		// sit between icon and button.
		iconImage.setId(10001);
		icon = iconImage;

		DownloadButton downloadButton = new DownloadButton(getContext());
		// The button is as wide as its content and as tall as the row, pinned right, so the middle
		// column's width shrinks or grows with the button.
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		downloadButton.setLayoutParams(buttonParams);
		DrawableUtils.setColorBackground(downloadButton, Theme.Colors.defaultBackground);
		downloadButton.setId(10002);
		actionView = downloadButton;

		setBackgroundColor(Color.WHITE);
		layout.addView(icon);
		layout.addView(actionView);

		RelativeLayout titleAndProgressLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams titleAndProgressParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DensityUtil.dipToPx(getContext(), 68));
		// Squeezes the middle column between icon and button, with an 8dp gap on each side.
		titleAndProgressParams.addRule(RelativeLayout.RIGHT_OF, 10001);
		titleAndProgressParams.addRule(RelativeLayout.LEFT_OF, 10002);
		titleAndProgressParams.leftMargin = DensityUtil.dipToPx(getContext(), 8);
		titleAndProgressParams.rightMargin = DensityUtil.dipToPx(getContext(), 8);
		titleAndProgressLayout.setLayoutParams(titleAndProgressParams);

		TextView titleTextView = new TextView(getContext());
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.topMargin = DensityUtil.dipToPx(getContext(), 4);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleTextView.setLayoutParams(titleParams);
		titleTextView.setTextSize(16);
		titleTextView.setTextColor(Color.BLACK);
		titleView = titleTextView;

		ProgressBarView progressBarView = new ProgressBarView(getContext());

		// The filled part is a plain colour drawable and the track is a nine-patch;
		// ProgressBarView puts each into its own ImageView.
		progressBarView.setProgressDrawable(new ColorDrawable(Theme.Colors.colorYellow));
		progressBarView.setBackgroundDrawable(NinePatchLoader.loadNinePatch(getContext(), "progress_background.9.png"));
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(getContext(), 10));
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressBarView.setLayoutParams(progressParams);
		// The bar starts at max 100 and progress 0, so its foreground stays hidden until the
		// filled width passes 10 pixels.
		progressBarView.resetMax();
		progressBarView.setProgress(0.0f);
		progressBar = progressBarView;
		titleAndProgressLayout.addView(titleView);
		titleAndProgressLayout.addView(progressBar);

		RelativeLayout sizeAndLeftSizeLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams sizeAndLeftSizeParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The size and status line is pinned to the bottom of the middle column with an 8dp
		// margin, while the bar is vertically centred and the title sits at the top, which keeps
		// the three rows from overlapping in 68dp.
		sizeAndLeftSizeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		sizeAndLeftSizeParams.bottomMargin = DensityUtil.dipToPx(getContext(), 8);
		sizeAndLeftSizeLayout.setLayoutParams(sizeAndLeftSizeParams);

		TextView remainingSizeTextView = new TextView(getContext());
		RelativeLayout.LayoutParams remainingSizeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		remainingSizeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		remainingSizeTextView.setLayoutParams(remainingSizeParams);
		remainingSizeTextView.setTextColor(Theme.Colors.colorTextLight);
		remainingSizeTextView.setTextSize(12);
		// Single-line so a long size or speed text cannot wrap and push into the progress bar.
		remainingSizeTextView.setSingleLine();

		TextView statusTextView = new TextView(getContext());
		RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		statusTextView.setLayoutParams(statusParams);
		statusTextView.setTextColor(Theme.Colors.colorTextLight);
		statusTextView.setTextSize(12);
		statusTextView.setSingleLine();

		remainingSizeView = remainingSizeTextView;
		statusView = statusTextView;
		sizeAndLeftSizeLayout.addView(remainingSizeView);
		sizeAndLeftSizeLayout.addView(statusView);

		titleAndProgressLayout.addView(sizeAndLeftSizeLayout);

		layout.addView(titleAndProgressLayout);
		addView(layout);

		// The divider height of 1 is in raw pixels, not dip, so it stays one pixel on every
		// density.
		View separatorView = new View(getContext());
		separatorView.setBackgroundColor(Theme.Colors.colorDivider);
		LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		separatorView.setLayoutParams(separatorParams);

		addView(separatorView);
	}

	/**
	 * 将界面恢复到初始化状态
	 */
	public final void reset() {
		// The bar becomes INVISIBLE, so it keeps its space, and only bindMode with group 0 makes
		// it visible again.
		icon.setImageDrawable(defaultIcon);
		statusView.setText("");
		titleView.setText("");
		remainingSizeView.setText("");
		statusView.setText("");
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 为界面控件绑定数据，主要是绑定一次性下载数据
	 * 
	 * @param entry
	 */
	public final void bind(AppInfo entry) {
		// Only the download figures change here; title and icon are left alone, so the row is
		// expected to have been filled by bindMode first. Remaining size is total minus
		// transferred, e.g. 10,485,760 − 4,194,304 = 6,291,456 bytes handed to formatSize.
		if (entry.state == AppState.DOWNLOADING) { // 如果任务正在下载，当速度大于0时，显示下载速度等信息
			progressBar.setProgress(entry.progress);
			remainingSizeView.setText(String.format("剩%s", FormatUtils.formatSize(entry.total - entry.transferred)));
			// Speed and estimated time are shown only for a positive avgSpeed; otherwise the
			// status is cleared so a stale speed does not linger.
			if (entry.avgSpeed > 0) {
				statusView.setText(String.format("%s 需%s", FormatUtils.formatSpeed(entry.avgSpeed),
						FormatUtils.formatDuration(entry.time)));
			} else {
				statusView.setText("");
			}
		} else {
			// Any other state shows that state's display name, while the progress bar and
			// remaining size keep their last values.
			statusView.setText(entry.state.displayName);
		}
		// The button receives the entry on every call so it can follow the current state.
		actionView.setEntry(entry);
	}

	/**
	 * 绑定具体的数据到控件上
	 * @param entry 当前下载APK信息
	 * @param group
	 * @param editing
	 */
	public final void bindMode(AppInfo entry, int group, boolean editing) {
		// Group 0 is the list with live progress, group 1 shows the tag text instead; any other
		// group value leaves the row unchanged.
		if (group == 0) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(entry.progress);
			// The title text is taken from entry.url and the icon from entry.version, exactly as
			// the code reads them.
			titleView.setText(entry.url);

			ImageLoader.getInstance().displayImage(entry.version, icon);

			actionView.setEntry(entry);

			// Same download figures as bind, except that with no positive speed the status view is
			// not written here.
			if (entry.state == AppState.DOWNLOADING) {
				remainingSizeView.setText(String.format("剩%s", FormatUtils.formatSize(entry.total - entry.transferred)));
				if (entry.avgSpeed > 0) {
					statusView.setText(String.format("%s 需%s", FormatUtils.formatSpeed(entry.avgSpeed),
							FormatUtils.formatDuration(entry.time)));
				}
			} else {
				statusView.setText(entry.state.displayName);
			}

			// Applied after setEntry, so the editing mode is the last thing the button is told:
			// CANCEL while editing, otherwise NORMAL.
			actionView.setState(editing ? DownloadButton.ButtonState.CANCEL : DownloadButton.ButtonState.NORMAL);
		} else if (group == 1) {
			titleView.setText(entry.url);
			actionView.setEntry(entry);
			// The remaining-size view is reused for entry.tag, and progress bar visibility is not
			// touched, so after reset it stays hidden in this group.
			remainingSizeView.setText(entry.tag);

			ImageLoader.getInstance().displayImage(entry.version, icon);

			// Editing switches the button to DELETE here rather than CANCEL.
			actionView.setState(editing ? DownloadButton.ButtonState.DELETE : DownloadButton.ButtonState.NORMAL);
		}
	}

	/**
	 * 返回操作按钮
	 * 
	 * @return
	 */
	public final DownloadButton getActionView() {
		// Always the same instance created in the constructor, so an owner can attach click
		// handling once.
		return this.actionView;
	}
	


	/**
	 * Lets an owner update the remaining-size text directly without rebinding the whole row.
	 */
	public final TextView getRemainingSizeView() {
		return this.remainingSizeView;
	}

	/**
	 * Lets an owner update the status text directly without rebinding the whole row.
	 */
	public final TextView getStatusView() {
		return this.statusView;
	}


}
