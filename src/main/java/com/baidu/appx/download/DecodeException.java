/*
 * Thrown by HttpClientManager when it cannot create the response class.
 */
package com.baidu.appx.download;

import java.io.IOException;

/**
 * 返回数据无法解析
 */
public final class DecodeException extends IOException {

    public DecodeException(String message) {
        super(message);
    }
}
