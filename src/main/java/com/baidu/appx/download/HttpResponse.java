/*
 * Base response type; HttpClientManager fills the package-private body with the raw bytes.
 */
package com.baidu.appx.download;

/**
 * 网络请求的返回数据
 */
public class HttpResponse {

    byte[] body;

    public byte[] getBody() {
        return body;
    }
}
