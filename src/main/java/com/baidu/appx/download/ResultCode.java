/*
 * Result codes, each pairing a number with a message; fromCode maps server and session error
 * numbers back to a constant.
 */
package com.baidu.appx.download;

/**
 * 错误码
 */
public enum ResultCode {
    SUCCEED(0, "成功"),
    UNINIT_APPKEY(-1001, "appKey没有准备"),
    UNINIT_APPSECRETE(-1000, "appSecrete没有准备"),
    APP_NOT_AUTHORIZED(10, "App未授权接入"),
    SDK_DEPRECATED(-1003, "SDK已经过期"),
    NET_DISCONNECT(-99, "没有连接网络"),
    SERVER_ERROR(-102, "服务器错误"),
    NET_ERROR(-103, "网络错误"),
    ENCODE_ERROR(-104, "数据组装错误"),
    DECODE_ERROR(-105, "数据解析错误"),
    UNKNOWN(-1, "未知错误");

    public int code;
    public String message;

    ResultCode(int status, String msg) {
        code = status;
        message = msg;
    }

    /**
     * Linear search over values(): 0 yields SUCCEED, and a number with no matching constant, such
     * as 5, yields UNKNOWN.
     */
    public static ResultCode fromCode(int value) {
        ResultCode status = UNKNOWN;
        for (ResultCode s : ResultCode.values()) {
            if (s.code == value) {
                status = s;
                break;
            }
        }
        return status;
    }
}
