/*
 * Supplies request settings. buildHeader gathers the key, device, locale and network details sent
 * with every request. The getters give the keys, the resource source, the page shown while
 * loading, and the saved status callback name.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * SDK 配置
 */
public final class SdkConfig {

    private static final String SDK_VERSION = "1.0";

    /**
     * 平台: 1 为 Android
     */
    private static final int PLATFORM = 1;

    /**
     * 构建每个请求都带的公共参数
     */
    public RequestParams buildHeader(Context context) {
        RequestParams params = new RequestParams();
        // Null unless KeyService.loadKeys has already run.
        params.secretKey = ServiceManager.getKeyService().getAppKey();
        // The imei field carries ANDROID_ID, not a device IMEI.
        params.imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.packageName = context.getPackageName();
        params.platform = PLATFORM;
        params.model = Build.MODEL;
        params.version = Build.VERSION.RELEASE;
        params.language = Locale.getDefault().getLanguage();
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // -1 when no network is active; otherwise the ConnectivityManager type constant.
        params.network = info == null ? -1 : info.getType();
        params.sdkVersion = SDK_VERSION;
        return params;
    }

    /**
     * @return 包体 DES 密钥, 即 appSecret
     */
    public String getDesKey(Context context) {
        return ServiceManager.getInstance().getKey(context);
    }

    /**
     * @return RSA 公钥 (加密类型 4); SDK 的请求不使用该类型, 故没有配置
     */
    public String getPublicKey(Context context) {
        return null;
    }

    /**
     * @return 图片资源来源, 0 为 SDK 自带的 assets
     */
    public int getTheme() {
        return 0;
    }

    /**
     * @return 加载时隐藏 WebView 的页面
     */
    public String getHiddenPageUrl() {
        return "about:blank";
    }

    /**
     * @return 网页的下载状态回调函数名 (由下载、安装 action 保存)
     */
    public String getStatusCallbackName(Context context) {
        // Empty until some action saves a name, so callers get an empty string, not null.
        return context.getSharedPreferences("provider_center", Context.MODE_PRIVATE)
                .getString("refresh_ad_state", "");
    }
}
