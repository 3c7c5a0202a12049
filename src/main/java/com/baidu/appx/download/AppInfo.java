/*
 * Serializable record of one app that callers fill and read through public fields; InstallCallback
 * shows which ad-detail value goes into which field.
 */
package com.baidu.appx.download;

import java.io.Serializable;

/**
 * One app as the SDK knows it: an installed app (AppInfoCache) or a download task
 * (DownloadManager2). Saved with SerializeUtil.
 */
public class AppInfo implements Serializable {
	/**
	 * Fixed so that saved instances still deserialize after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/** Download URL, the task's key. */
	public String id;
	public String packageName;
	/** The title shown. */
	public String url;
	/** Icon URL. */
	public String version;
	/** Remote version code. */
	public String iconUrl;
	/** Installed version name, or the ad's description. */
	public String description;
	public String tag;
	/** Ad app id. */
	public int type;
	/** Installed version code. */
	public int appId;
	public int advId;
	public int flag;
	public int timestamp;
	public long totalSize;
	/**
	 * New records start in DISPLAY, which ManagerListener treats as a task just added.
	 */
	public AppState state = AppState.DISPLAY;
	public int errorCode;
	public String filePath;
	/** Percent done. */
	public int progress;
	public long transferred;
	public long total;
	public float avgSpeed;
	/** Remaining seconds. */
	public long time;

	public final String getApkName() {
		return packageName + ".apk";
	}
}
