/*
 * Routes each page start in the offer wall's WebView. The two action URL prefixes go to the view's
 * action handlers, and any other URL is loaded again into the view's WebView. The view records the
 * last WebView hash and URL, so a repeated start for the same pair is ignored.
 */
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
    public void onPageStarted(WebView mWebView, String url, Bitmap favicon) {
        int hashCode = mWebView.hashCode();
        // Processing is skipped only when both stored values match. A new WebView or a new URL
        // records the pair first and then dispatches.
        if (OfferWallView.getRetryCount(this.view) != hashCode || !TextUtils.equals(url, OfferWallView.getPendingUrl(this.view))) {
            OfferWallView.setRetryCount(this.view, hashCode);
            OfferWallView.setPendingUrl(this.view, url);
            if (url.startsWith("http://action2/?params=")) {
                OfferWallView.handleEncryptedAction(this.view, url);
            } else if (url.startsWith("http://action/?params=")) {
                OfferWallView.handleActionUrl(this.view, url);
            } else {
                OfferWallView.getWebView(this.view).loadUrl(url);
            }
        }
        super.onPageStarted(mWebView, url, favicon);
    }

}
