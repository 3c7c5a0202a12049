/*
 * Wraps Android Base64 with NO_WRAP, giving single-line text; RsaUtil decodes its public key with
 * it.
 */
package com.baidu.appx.download;

import android.util.Base64;

/**
 * Base64 编解码工具类 (不换行)
 */
public final class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
