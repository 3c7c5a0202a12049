/*
 * Holds app details decoded from the JSON keys named in each @JsonField. DownloadAppAction copies
 * them into an AppInfo before queuing a download, and DownloadStatusListener2 reads id, package,
 * version code and is_open back when it reports.
 */
package com.baidu.appx.download;

public final class AppDetail extends BaseResponse {

	@JsonField(name = "id")
	public String appId;
	@JsonField(name = "name")
	public String appName;
	@JsonField(name = "identify")
	public String packageName;
	@JsonField(name = "size")
	public Long fileSize;
	@JsonField(name = "adv_award")
	public int advAward;
	@JsonField(name = "download_url")
	public String downloadUrl;
	@JsonField(name = "icon")
	public String iconUrl;
	@JsonField(name = "upgrade")
	public int upgrade;
	@JsonField(name = "description")
	public String description;
	@JsonField(name = "version_code")
	public String versionCode;
	@JsonField(name = "is_open")
	public int isOpen;
}
