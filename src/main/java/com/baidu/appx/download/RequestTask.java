/*
 * A queue task that makes up to three attempts in compute and then reports in onUpdate: onSuccess
 * on SUCCEED, otherwise onError with the status. Subclasses supply one attempt in doRequest and
 * ask for another by setting request.retry. Before execution it calls ServiceManager.getKeyService
 * and AdLoader.initDownloadManager.
 */
package com.baidu.appx.download;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

/**
 * 请求任务基类
 */
public abstract class RequestTask extends TaskQueue {

    @Override
    public final void onBeforeExecute() {
        super.onBeforeExecute();
        ServiceManager.getKeyService();
        AdLoader.initDownloadManager();
    }

    @Override
    public final Object compute(Object... params) {
        RequestHolder<Object> request = (RequestHolder<Object>) params[0];
        // count advances only when retry is true, so doRequest runs at most three times. After a
        // last failed attempt, the holder keeps that attempt's status.
        int count = 0; // 最多请求3次
        while (count < 3) {
            Context context = request.context;
            int action = request.action;
            HashMap<String, Object> param = request.params;
            @SuppressWarnings("unchecked")
            ResultCallback<Object> cb =
                    (ResultCallback<Object>) request.callback;
            try {
                // Keys are loaded and the session id is fetched on every attempt, so a retry sees
                // whatever SessionService holds after doRequest cleared an id.
                ServiceManager.getKeyService().loadKeys(context);

                String sessionId =
                        ServiceManager.
                        getSessionService().
                        getSessionId(context);

                doRequest(context,
                        sessionId,
                        request,
                        param,
                        action, cb);
            } catch (NetworkDisconnectedException e) {
                request.status = ResultCode.NET_DISCONNECT;
                request.retry = true;
            } catch (SessionService.SessionException e) {
                // A session failure leaves retry as the previous attempt set it. On the first
                // attempt it is false, so the loop ends at once.
                request.status = ResultCode.fromCode(e.getErrorCode());
            } catch (IOException e) {
                e.printStackTrace();
                request.status = ResultCode.NET_ERROR;
                request.retry = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Any other exception records UNKNOWN without changing retry.
                request.status = ResultCode.UNKNOWN;
            }

            if (!request.retry) {
                break;
            }

            ++count;
        }
        return request;
    }

    @Override
    public final void onUpdate(Object result, String tag) {
        @SuppressWarnings("unchecked")
        final RequestHolder<Object> holder =
        (RequestHolder<Object>) result;
        @SuppressWarnings("unchecked")
        ResultCallback<Object> resultCallback =
        (ResultCallback<Object>) holder.callback;
        // With a null callback the finished holder is dropped without notice.
        if (resultCallback != null) {
            if (holder.status == ResultCode.SUCCEED) {
                resultCallback.onSuccess(holder.result);
            } else {
                resultCallback.onError(holder.status);
            }
        }
    }

    /**
     * The base does nothing, so a subclass that does not override it leaves status UNKNOWN and
     * retry false, ending after one attempt.
     */
    protected <T> void doRequest(Context context,
            String sessionId,
            RequestHolder<T> request,
            HashMap<String, Object> parameter,
            int action, 
            ResultCallback<T> callback) {
    }
}
