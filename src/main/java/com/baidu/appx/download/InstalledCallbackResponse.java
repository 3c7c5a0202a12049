package com.baidu.appx.download;

/**
 * internal class used for JSON mapping
 */

public final class InstalledCallbackResponse extends BaseResponse {
    /**
     * The annotation binds this field to the JSON key installed_callback.
     */
    @JsonField(name="installed_callback")public String installedCallback;
}
