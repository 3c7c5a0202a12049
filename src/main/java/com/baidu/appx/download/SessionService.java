/*
 * Gets a session id from the server once and keeps it in the instance. getSessionId builds a
 * request body, packs it under action 1001, posts it, unpacks the reply and reads the session
 * field of its JSON body. Both public methods lock the instance, so callers at the same time share
 * one fetch and clearSessionId cannot run in the middle of it.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话服务: 通过同一数据包协议 (action 1001, 明文包体) 向服务器取得会话 id 并缓存, 直到被清除
 */
public final class SessionService {

    private static final String URL = "http://ads.example/index/service/index";

    private static final int ACTION_SESSION = 1001;

    /**
     * Null until a fetch succeeds, and null again after clearSessionId; getSessionId sends a
     * request only while it is null.
     */
    private String sessionId;

    /**
     * @return 缓存的会话 id, 没有时向服务器请求
     * @throws SessionException 服务器拒绝 (错误码为其返回的状态)
     */
    public synchronized String getSessionId(Context context) throws IOException, SessionException {
        if (sessionId == null) {
            byte[] body;
            try {
                body = PacketCodec.buildRequest(context, null, (byte) 0);
            } catch (JSONException e) {
                throw new SessionException(ResultCode.ENCODE_ERROR.code);
            }
            HttpPostRequest request = new HttpPostRequest();
            request.setEntity(new ByteArrayEntity(PacketCodec.packPacket(body, (byte) 0, ACTION_SESSION, null)));
            PacketCodec.Packet p = PacketCodec.unpackPacket(HttpClientManager.getInstance()
                    .execute(context, URL, request, HttpResponse.class).getBody());
            // A reply that unpacks to nothing, or has no body, fails as a decode error before its
            // status is read.
            if (p == null || p.body == null) {
                throw new DecodeException("empty session packet");
            }
            if (p.header.status != 0) {
                throw new SessionException(p.header.status);
            }
            try {
                // optString gives an empty string when the field is missing, and an empty id is
                // stored as null. The check below turns either case into a DecodeException, and
                // the next call fetches again.
                String id = new JSONObject(new String(p.body, "utf-8")).optString("session");
                sessionId = TextUtils.isEmpty(id) ? null : id;
            } catch (JSONException e) {
                throw new DecodeException(e.getMessage());
            }
            if (sessionId == null) {
                throw new DecodeException("no session");
            }
        }
        return sessionId;
    }

    /**
     * 会话过期时清除, 下次请求重新获取
     */
    public synchronized void clearSessionId(String expired) {
        // Only the id the caller saw expire is dropped. If another caller has already fetched a
        // new id, the two differ and the new one stays.
        if (TextUtils.equals(expired, sessionId)) {
            sessionId = null;
        }
    }

    /**
     * Reads the cached id without fetching, so it may return null.
     */
    synchronized String getCachedSessionId() {
        return sessionId;
    }

    /**
     * 会话无法建立, 错误码对应 {@link ResultCode}
     */
    public static final class SessionException extends Exception {

        private final int errorCode;

        public SessionException(int errorCode) {
            super(ResultCode.fromCode(errorCode).message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
