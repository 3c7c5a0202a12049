/*
 * Payload naming an app by numeric id and package name.
 */
package com.baidu.appx.download;

public final class AppIdRequest extends BaseResponse {

	@JsonField(name = "id")
	public int appId;

	@JsonField(name = "identify")
	public String packageName;
}
