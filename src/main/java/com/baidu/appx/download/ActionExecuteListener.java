/*
 * Forwards the result of an action request to its OfferWallView through the view's static
 * callback, but only while that view is not detached.
 */
package com.baidu.appx.download;

import com.baidu.appx.view.OfferWallView;

public final class ActionExecuteListener implements AbstractAction.ResultCallback {

    final OfferWallView view;

    public ActionExecuteListener(OfferWallView view) {
        super();
        this.view = view;
    }

    @Override
    public void onResult(ActionRequest req, String result) {
        if (!OfferWallView.isDetached(this.view)) {
            OfferWallView.invokeCallback(this.view, req, result);
        }
    }

}
