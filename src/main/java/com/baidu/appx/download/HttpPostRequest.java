/*
 * Holds the request body for HttpClientManager, which reads its content length and writes it to
 * the connection.
 */
package com.baidu.appx.download;

import org.apache.http.HttpEntity;

/**
 * POST 请求, 保存请求体
 */
public final class HttpPostRequest {

    private HttpEntity entity;

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public HttpEntity getEntity() {
        return entity;
    }
}
