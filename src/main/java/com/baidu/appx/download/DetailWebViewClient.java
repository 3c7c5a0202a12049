/*
 * Drives the main offer wall WebView. It decides which navigations open a new ad wall, records the
 * page the view is showing, and toggles the WebView's visibility and the empty state on errors and
 * finished loads. All view state is read and written through OfferWallView's static accessors, and
 * the view's getUrl value serves as the target page.
 */
package com.baidu.appx.download;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.appx.view.OfferWallView;

public final class DetailWebViewClient extends WebViewClient {

    final OfferWallView view;

    public DetailWebViewClient(OfferWallView view) {
        super();
        this.view = view;
    }

    @Override
    public void onReceivedSslError(WebView mWebView, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load instead of proceeding.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView mWebView, String url) {
        boolean result = false;
        // Only a URL that differs from the view's own and contains a=detail is taken over: it
        // returns true and opens as a new ad wall. Every other URL is loaded explicitly into the
        // view's WebView, and false is returned.
        if (!TextUtils.equals(url, OfferWallView.getUrl(this.view))) {
            if (url.contains("a=detail")) {
                result = true;
                OfferWallView.startAdWall(this.view, url);
            } else {
                OfferWallView.getWebView(this.view).loadUrl(url);
            }
        } else {
            OfferWallView.getWebView(this.view).loadUrl(url);
        }
        return result;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

    }

    @Override
    public void onReceivedError(final WebView mWebView, int errorCode, String description, String failingUrl) {
        this.view.showEmpty();
        OfferWallView.getWebView(this.view).setVisibility(View.INVISIBLE);
        super.onReceivedError(mWebView, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView mWebView, String url, Bitmap favicon) {
        if (TextUtils.equals(url, OfferWallView.getUrl(this.view))) {
            OfferWallView.setCurrentUrl(this.view, url);
            // While the configured hidden page loads, the WebView is made invisible. The URL is
            // then submitted to the view's status task.
            if (TextUtils.equals(url, ServiceManager.getSdkConfig().getHiddenPageUrl())) {
                mWebView.setVisibility(View.INVISIBLE);
            }
            OfferWallView.getStatusTask(this.view).submitDefault(url);
        }
        super.onPageStarted(mWebView, url, favicon);
    }

    @Override
    public void onPageFinished(WebView mWebView, String url) {
        if (OfferWallView.getWebView(this.view).getVisibility() != View.VISIBLE && !OfferWallView.isActionUrl(url)) {
            OfferWallView.getWebView(this.view).setVisibility(View.VISIBLE);
        }
        super.onPageFinished(mWebView, url);
    }

}
