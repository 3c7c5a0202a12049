/*
 * Sends a POST body to a URL and returns the raw response bytes in a new instance of the caller's
 * HttpResponse subclass, which the caller then decodes. It fails at once when no network is
 * connected and treats any status other than 200 as an IOException. The connection is disconnected
 * on every path. One shared instance is created on first use.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 网络请求管理类。基于 HttpURLConnection, 因此 JVM 的 http.proxyHost/http.proxyPort 设置对其有效
 */
public final class HttpClientManager {

    private static HttpClientManager instance;

    private static final int TIMEOUT = 30000;

    public static synchronized HttpClientManager getInstance() {
        if (instance == null) {
            instance = new HttpClientManager();
        }
        return instance;
    }

    /**
     * 发送 POST 请求
     * @param context 上下文
     * @param url 地址
     * @param request 请求体
     * @param type 返回数据的类型
     * @return 返回数据
     * @throws NetworkDisconnectedException 没有已连接的网络
     * @throws IOException 网络错误或服务器返回非 200
     */
    public <T extends HttpResponse> T execute(Context context, String url,
            HttpPostRequest request, Class<T> type) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Checked before opening a connection, so a device without a network gets
        // NetworkDisconnectedException instead of a timeout.
        if (info == null || !info.isConnected()) {
            throw new NetworkDisconnectedException();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setHostnameVerifier(new PlatformHostnameVerifier());
            }
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // 定长流式发送, JDK 不会自行重发 POST; 重试由 RequestTask 负责
            conn.setFixedLengthStreamingMode((int) request.getEntity().getContentLength());
            OutputStream out = conn.getOutputStream();
            request.getEntity().writeTo(out);
            // Closing the stream finishes the body before the status is read.
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + code);
            }
            T response;
            try {
                // The response type needs an accessible no-argument constructor; if creating it
                // fails, the failure becomes a DecodeException.
                response = type.newInstance();
            } catch (Exception e) {
                throw new DecodeException(e.toString());
            }
            // The whole body is read into memory, and readAll closes the stream.
            response.body = GzipUtil.readAll(conn.getInputStream());
            return response;
        } finally {
            // Runs after the body is read, and also when any step above throws.
            conn.disconnect();
        }
    }
}
