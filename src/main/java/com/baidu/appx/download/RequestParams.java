/*
 * JSON mapping for request parameters, describing device, app, network and SDK details.
 */
package com.baidu.appx.download;

/**
 * internal class used for JSON mapping
 */

public final class RequestParams {
    @JsonField(name="secretkey")public String secretKey;
    @JsonField(name="imei")public String imei;
    @JsonField(name="mac")public String mac;
    /**
     * package name
     */
    @JsonField(name="package")public String packageName;
    @JsonField(name="platform")public int platform;
    @JsonField(name="model")public String model;
    @JsonField(name="version")public String version;
    @JsonField(name="language")public String language;
    @JsonField(name="network")public int network;
    @JsonField(name="sdkversion")public String sdkVersion;
    /**
     * platform, network and channelId are ints; every other field is a string.
     */
    @JsonField(name="channel_id")public int channelId;
}
