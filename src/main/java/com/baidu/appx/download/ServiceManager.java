/*
 * Singleton created on first use that owns one instance of each SDK service and hands them out
 * through static getters, so every caller shares the same key, session and config state.
 */
package com.baidu.appx.download;

import android.content.Context;

/**
 * 服务管理类, 持有 SDK 的各个服务
 */
public final class ServiceManager {

    private static ServiceManager instance;

    private final SdkConfig sdkConfig = new SdkConfig();

    private final KeyService keyService = new KeyService();

    private final SessionService sessionService = new SessionService();

    private final AppListService appListService = new AppListService();

    /**
     * Synchronized so that two concurrent first calls cannot create two managers with separate
     * services.
     */
    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * 在请求前创建各服务
     */
    public static void prepare() {
        getInstance();
    }

    public static SdkConfig getSdkConfig() {
        return getInstance().sdkConfig;
    }

    public static KeyService getKeyService() {
        return getInstance().keyService;
    }

    public static SessionService getSessionService() {
        return getInstance().sessionService;
    }

    public static AppListService getAppListService() {
        return getInstance().appListService;
    }

    /**
     * @return 当前会话 id, 尚未取得时为 null
     */
    public String getSid() {
        return sessionService.getCachedSessionId();
    }

    /**
     * @return appSecret (协议与 action2 url 的 DES 密钥), 未配置时为 null
     */
    public String getKey(Context context) {
        try {
            // Reads the keys from meta-data again on every call; a missing key or secret gives
            // null.
            keyService.loadKeys(context);
        } catch (SessionService.SessionException e) {
            return null;
        }
        return keyService.getAppSecret();
    }

    /**
     * @return 图片资源来源, 0 为 SDK 自带的 assets
     */
    public int getResourcePackage() {
        // Same value as SdkConfig.getTheme, which returns 0.
        return sdkConfig.getTheme();
    }
}
