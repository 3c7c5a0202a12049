/*
 * Chrome client for the offer wall WebView. It serves window-open requests with a new WebView set
 * up like the main one, and it shows or hides the view's loading indicator as pages load.
 */
package com.baidu.appx.download;

import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.baidu.appx.view.OfferWallView;

public final class WebChromeHandler extends WebChromeClient {

    final OfferWallView view;

    public WebChromeHandler(OfferWallView view) {
        super();
        this.view = view;
    }

    @Override
    public boolean onCreateWindow(WebView mWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The new WebView gets the view's configuration, a client from the view and this same
        // handler, so popups behave like the main page. Sending the transport and returning true
        // tells WebView the window was created.
        WebView newWebView = new WebView(view.getContext());
        OfferWallView.configureWebView(newWebView);
        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        newWebView.setWebViewClient(OfferWallView.createWebViewClient(this.view));
        newWebView.setWebChromeClient(this);

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onProgressChanged(WebView mWebView, int newProgress) {
        // At 100 percent the loading indicator is hidden, and the view's need-refresh flag is
        // cleared if a wall listener is set.
        if (newProgress == 100) {
            if (OfferWallView.getWallListener(this.view) != null) {
                if (OfferWallView.isNeedRefresh(this.view)) {
                    OfferWallView.clearNeedRefresh(this.view);
                    OfferWallView.getWallListener(this.view);
                }
            }
            this.view.hideLoading();
        } else {
            // Below 100 percent the indicator shows only for a non-empty URL that is not an action
            // URL.
            if (!TextUtils.isEmpty(mWebView.getUrl()) && !mWebView.getUrl().contains("http://action2/?params=") && !mWebView.getUrl().contains("http://action/?params=")) {
                this.view.showLoading();
            }
        }
        super.onProgressChanged(mWebView, newProgress);
    }

}
