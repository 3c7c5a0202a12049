/*
 * TextView that shows the action for one download entry, with the icon above the text, and sends
 * its clicks to a DownloadClickListener built around it. setEntry and setState store the entry or
 * the mode and redraw through refresh. The static getters let code that holds only the button read
 * its mode, entry and extra listener.
 */
package com.baidu.appx.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.appx.download.AppInfo;
import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.DownloadClickListener;
import com.baidu.appx.download.DrawableLoader;
import com.baidu.appx.download.ServiceManager;
import com.baidu.appx.download.Theme;

/**
 * 下载列表中的操作按钮: 图标在上, 文字在下.
 * 普通模式显示任务状态对应的操作, 编辑模式显示取消或删除.
 */
public final class DownloadButton extends TextView {

    public enum ButtonState {
        NORMAL, CANCEL, DELETE
    }

    private AppInfo appInfo;

    private ButtonState mode = ButtonState.NORMAL;

    private OnClickListener extraListener;

    public DownloadButton(Context context) {
        super(context);
        // 16 dp on the sides and none above or below. setTextSize(float) takes sp, and the 2 dp
        // gap separates the icon from the text.
        int padding = DensityUtil.dipToPx(context, 16);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setTextSize(12);
        setCompoundDrawablePadding(DensityUtil.dipToPx(context, 2));
        setOnClickListener(new DownloadClickListener(this));
    }

    public static ButtonState getMode(DownloadButton button) {
        return button.mode;
    }

    public static AppInfo getAppInfo(DownloadButton button) {
        return button.appInfo;
    }

    public static OnClickListener getExtraListener(DownloadButton button) {
        return button.extraListener;
    }

    public final AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * 点击处理之后再调用的监听
     */
    public final void setExtraListener(OnClickListener listener) {
        this.extraListener = listener;
    }

    public final void setEntry(AppInfo entry) {
        this.appInfo = entry;
        refresh(entry);
    }

    public final void setState(ButtonState state) {
        this.mode = state;
        // Redraws with the stored entry. In NORMAL mode setEntry must have run first, because
        // refresh reads entry.state there.
        refresh(appInfo);
    }

    /**
     * 按当前模式和任务状态刷新文字、图标和可点击状态
     */
    public final void refresh(AppInfo entry) {
        // Draws the entry passed in without storing it, so getAppInfo keeps returning the one from
        // setEntry.
        Drawable icon = null;
        boolean enabled = true;
        // In CANCEL and DELETE the entry is not read, no icon is shown and the button stays
        // enabled, whatever the entry's state.
        if (mode == ButtonState.CANCEL) {
            setText("取消");
        } else if (mode == ButtonState.DELETE) {
            setText("删除");
        } else {
            setText(entry.state.actionText);
            icon = DrawableLoader.loadDrawable(getContext(), ServiceManager.getSdkConfig().getTheme(),
                    entry.state.iconName);
            enabled = entry.state.clickable;
        }
        // A null icon clears one left over from NORMAL mode.
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        setEnabled(enabled);
        setTextColor(enabled ? Theme.Colors.colorTextMid : Theme.Colors.colorDisabled);
    }
}
