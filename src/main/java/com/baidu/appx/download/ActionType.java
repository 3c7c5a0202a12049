/*
 * Maps each numeric action code to the AbstractAction subclass that carries it out.
 */
package com.baidu.appx.download;

public enum ActionType {
	UNKONW(-1, AbstractAction.class),
	BACK(1, FinishAction.class), 
	REFRESH(2, RefreshAction.class),
	DOWNLOAD_MANAGER(3, DownloadManagerAction.class),
	DOWNLOAD_APP(4, DownloadAppAction.class), 
	INSTALL_APP(5, InstallAppAction.class),
	OPEN_APP(6, OpenAppAction.class);

	public int code;
	public Class<? extends AbstractAction> target;

	ActionType(int code, Class<? extends AbstractAction> target) {
		this.code = code;
		this.target = target;
	}

	/**
	 * Linear search over all constants; any unlisted code, e.g. 0 or 7, yields UNKONW, whose
	 * target is the abstract base itself rather than a concrete action.
	 */
	public static ActionType fromCode(int code) {
		for (ActionType action : values()) {
			if (action.code == code) {
				return action;
			}
		}
		return UNKONW;
	}
}
