/*
 * Picks one of two content views for an ad-wall screen from the launching Intent, puts it under
 * the base activity's root frame, and sends key presses to that view first. The "category" extra
 * is an index into ViewType: 0 or a missing extra gives the web offer wall, loaded from the
 * optional "url" extra, and 1 gives the download manager view.
 */
package com.baidu.appx;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.baidu.appx.manager.DownloadManagerView;
import com.baidu.appx.view.OfferWallView;
import com.baidu.appx.view.StatusFrameLayout;

/**
 * 积分墙入口Activity, 支持两种广告显示模式<br>
 * 1、显示H5广告列表 <br>
 * 2、显示Native广告列表
 */
public class AppXAdWallAcitivity extends BaseActivity {

    public enum ViewType {
        WEBVIEW, NATIVE_VIEW
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        // The extra is read as an ordinal, so its value must match ViewType's declaration order;
        // AdWallIntents writes NATIVE_VIEW.ordinal() here.
        ViewType viewType = ViewType.values()[i.getIntExtra("category", 0)];
        if (viewType == ViewType.WEBVIEW) {
            OfferWallView offer = new OfferWallView(this);
            url = i.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                offer.setUrl(url);
            }
            contentView = offer;
        } else {
        	contentView = new DownloadManagerView(this);
        }

        setContentView(contentView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // contentView handles the event first, and the default Activity handling, such as back
        // closing the screen, runs only when it returns false.
        return contentView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private StatusFrameLayout contentView;
    private String url;
}
