/*
 * Lists download button states, each with a numeric code, a status label, a button label, an icon
 * file name and whether a tap does anything. INSTALLED, WAITTING and UNKOWN are the non-clickable
 * ones.
 */
package com.baidu.appx.download;

public enum AppState {
	DISPLAY(0, "可下载", "下载", "btn_download.png", true), 
	PAUSE(1, "暂停中", "继续", "btn_continue.png", true), 
	DOWNLOADING(2, "下载中", "暂停", "btn_pause.png", true), 
	FAILED(3, "失败", "重试", "btn_download.png", true), 
	COMPLETED(4, "下载成功", "安装", "btn_install.png", true), 
	INSTALLED(5, "已安装", "已安装", "btn_installed.png", false),
	UPDATEABLE(6, "可更新", "更新", "btn_update.png", true), 
	WAITTING(7, "等待中", "等待中", "btn_download.png", false),
	UNKOWN(-1, "错误" ,"错误", "", false);

	public int code;
	public String displayName;
	public String actionText;
	public String iconName;
	public boolean clickable;

	AppState(int code, String displayName, String actionText, String iconName, boolean clickable) {
		this.code = code;
		this.displayName = displayName;
		this.actionText = actionText;
		this.iconName = iconName;
		this.clickable = clickable;
	}

	@Override
	public final String toString() {
		// There is no separator between the parts, so DOWNLOADING prints as CODE:2action: directly
		// followed by its button label.
		return "CODE:" + code + "action:" + actionText;
	}
}
