package com.baidu.appx.download;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.appx.view.OfferWallView;

public final class ActionWebViewClient extends WebViewClient {

    final OfferWallView view;

    public ActionWebViewClient(OfferWallView view) {
        super();
        this.view = view;
    }

    @Override
    public void onPageStarted(WebView mWebView, String backUrl, Bitmap favicon) {
        int hashCode = mWebView.hashCode();
        if (OfferWallView.getRetryCount(this.view) != hashCode || !TextUtils.equals(backUrl, OfferWallView.getPendingUrl(this.view))) {
            OfferWallView.setRetryCount(this.view, hashCode);
            OfferWallView.setPendingUrl(this.view, backUrl);
            if (backUrl.startsWith("http://action2/?params=")) {
                OfferWallView.handleEncryptedAction(this.view, backUrl);
            } else if (backUrl.startsWith("http://action/?params=")) {
                OfferWallView.handleActionUrl(this.view, backUrl);
            } else {
                OfferWallView.getWebView(this.view).loadUrl(backUrl);
            }
        }
        super.onPageStarted(mWebView, backUrl, favicon);
    }

}
