package com.baidu.appx.download;

/**
 * 广告请求回调接口，下载管理请求回调接口
 * @param <T> 回调类型
 */
public interface ResultCallback<T> {
    /**
     * 调用成功
     * @param result 返回结果
     */
    void onSuccess(T result);

    /**
     * 调用失败
     * @param errorCode 错误码
     */
    void onError(ResultCode errorCode);
}
