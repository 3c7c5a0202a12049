/*
 * Reads the host app's key and secret from manifest meta-data and keeps them for other services;
 * init separately starts AdLoader's refresh. The getters return null until loadKeys has run. Each
 * loadKeys call reads both values again and throws when either one is empty.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * appKey 与 appSecret 服务, 两者取自宿主应用 manifest 的 meta-data
 */
public final class KeyService {

    public static final String META_APP_KEY = "APPX_APP_KEY";

    public static final String META_APP_SECRET = "APPX_APP_SECRET";

    private final AdLoader loader = new AdLoader();

    private String appKey;

    private String appSecret;

    /**
     * 加载下载管理界面的数据
     */
    public void init(Context context) {
        loader.refresh(context);
    }

    /**
     * 读取 meta-data 中的 appKey 与 appSecret
     * @throws SessionService.SessionException 缺少 appKey (UNINIT_APPKEY) 或 appSecret (UNINIT_APPSECRETE)
     */
    public synchronized void loadKeys(Context context) throws SessionService.SessionException {
        Bundle metaData = null;
        try {
            // If the package lookup fails, the exception is only printed, metaData stays null, and
            // the check below throws UNINIT_APPKEY.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appKey = read(metaData, META_APP_KEY);
        appSecret = read(metaData, META_APP_SECRET);
        // Both values are stored before the checks, so a failed call still replaces the earlier
        // values.
        if (TextUtils.isEmpty(appKey)) {
            throw new SessionService.SessionException(ResultCode.UNINIT_APPKEY.code);
        }
        if (TextUtils.isEmpty(appSecret)) {
            throw new SessionService.SessionException(ResultCode.UNINIT_APPSECRETE.code);
        }
    }

    // 纯数字的值在 meta-data 中是数字, 故按对象读取
    private static String read(Bundle metaData, String name) {
        // For example, a value written as 12345 comes back as an Integer and becomes "12345".
        Object value = metaData == null ? null : metaData.get(name);
        return value == null ? null : value.toString();
    }

    public synchronized String getAppKey() {
        return appKey;
    }

    public synchronized String getAppSecret() {
        return appSecret;
    }
}
