/*
 * Builds the Intent that opens AppXAdWallAcitivity in native download-manager mode. It passes
 * NATIVE_VIEW's ordinal as the "category" extra, which the activity reads back as a ViewType
 * index.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.content.Intent;

import com.baidu.appx.AppXAdWallAcitivity;

/**
 * 积分墙页面构造Intent
 */
public final class AdWallIntents {

    /**
     * 构建一个启动积分墙的Intent.
     *
     * @param context context对象
     * @return 积分墙Intent
     */
    public static Intent createAdWallIntent(Context context) {
        Intent i = new Intent(context, AppXAdWallAcitivity.class);
        i.putExtra("category",
                AppXAdWallAcitivity.ViewType.NATIVE_VIEW.ordinal());
        return i;
    }
}
