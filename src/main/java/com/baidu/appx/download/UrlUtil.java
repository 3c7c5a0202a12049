/*
 * Helpers for action urls: strip a prefix after percent-decoding, and parse JSON parameters.
 */
package com.baidu.appx.download;

import android.net.Uri;

/**
 * action url 处理工具类
 */
public final class UrlUtil {

    /**
     * url 解码后去掉前缀
     */
    public static String decodeAndStripPrefix(String url, String prefix) {
        String decoded = Uri.decode(url);
        // The prefix is matched on the decoded text: url act%3Aopen with prefix act: decodes to
        // act:open and yields open. When the prefix is absent, the whole decoded url is returned.
        return decoded.startsWith(prefix) ? decoded.substring(prefix.length()) : decoded;
    }

    /**
     * 解析 action 参数 (json), 失败时返回 null
     */
    public static ActionRequest parseResult(String json) {
        try {
            return ConfigSerializer.fromJson(json, ActionRequest.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
