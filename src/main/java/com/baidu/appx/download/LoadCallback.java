/*
 * Finishes a load step for an OfferWallView. On success it passes the stored tag to openUrl. On
 * error it hides the loading indicator, shows the empty state and logs the message.
 */
package com.baidu.appx.download;

import android.util.Log;

import com.baidu.appx.view.OfferWallView;

public final class LoadCallback implements ResultCallback<Object> {

    final OfferWallView view;

    private final String tag;

    public LoadCallback(OfferWallView view, String tag) {
        this.view = view;
        this.tag = tag;
    }

    @Override
    public void onSuccess(Object t) {
        OfferWallView.openUrl(this.view, this.tag);
    }

    @Override
    public void onError(ResultCode errorCode) {
        this.view.hideLoading();
        this.view.showEmpty();
        Log.e("error", errorCode.message);
    }

}
