/*
 * Carries one request's inputs and outcome from AdApi.submit through compute and doRequest to
 * onUpdate. status starts as UNKNOWN, and retry drives compute's loop.
 */
package com.baidu.appx.download;

import android.content.Context;

import java.util.HashMap;

/**
 * 网络请求类，用于保存网络请求参数和返回的结果
 * @param <T> 泛型，用于返回值
 */
public final class RequestHolder<T> {
    Context context;
    HashMap<String, Object> params;
    int action;
    ResultCallback<T> callback;
    Object[] args;
    ResultCode status = ResultCode.UNKNOWN;
    T result;
    boolean retry;
    byte encryptType;
}
