/*
 * Carries one command decoded from JSON: a numeric action code, a raw payload string and a
 * callback name.
 */
package com.baidu.appx.download;

public final class ActionRequest extends BaseResponse {
	@JsonField(name = "act")
	public int actionType;
	@JsonField(name = "data")
	public String payload;
	@JsonField(name = "callback")
	public String callbackName;
}
