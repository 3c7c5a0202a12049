/*
 * Builds a parameter map for each ad-server action and queues it as a RequestHolder on one shared
 * AdRequestTask. Each public method only fills in parameters and an action number; submit then
 * sets encryption type 2 and hands the holder off. The RequestTask base makes up to three attempts
 * and then calls the callback. AdRequestTask.doRequest performs one round trip: it encodes and
 * packs the parameters with the session id, POSTs them, unpacks the reply, and decodes the body
 * into the type argument of the callback's ResultCallback interface.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告SDK请求类
 */
public final class AdApi {

    /**
     * One static instance serves every call, so all requests go through the same TaskQueue.
     */
    private static AdRequestTask requestTask = new AdRequestTask();

    /**
     * 获取应用详情
     * @param context 上下文
     * @param adId 广告ID
     * @param adPlaceId 广告位ID
     * @param callback 调用完成后回调接口
     */
    public static void requestAdDetail(Context context, int adId,
            String adPlaceId,
            ResultCallback<Object> callback) {
        HashMap<String, Object> parameters =
                new HashMap<String, Object>();
        parameters.put("adv_id", adId);
        parameters.put("adplace_id", adPlaceId);
        // The action number passed to submit reaches PacketCodec.packPacket alongside the encoded
        // body and selects the operation, here 1002.
        submit(context,
                1002,
                parameters,
                callback);
    }

    /**
     * 上传已安装应用列表
     * @param context 上下文
     * @param packageList 应用列表
     * @param callback 调用完成后回调接口
     */
    public static void reportAppList(Context context,
            List<String> packageList,
            ResultCallback<Object> callback) {
        HashMap<String, Object> parameters =
                new HashMap<String, Object>();
        // The package names are sent as a JSON array under "app_list". An empty list yields an
        // empty array, and a null list throws here before anything is queued.
        JSONArray array = new JSONArray();
        for (String packageName : packageList) {
            array.put(packageName);
        }
        parameters.put("app_list", array);
        submit(context, 1004,
                parameters,
                callback);
    }

    /**
     * 根据广告位获取广告
     * @param context 上下文
     * @param adPlaceId 广告位ID
     * @param theme 为"1"时作为theme参数上报
     * @param num 起始位置
     * @param cb 请求回调
     */
    public static void requestAdByPlace(Context context,
            String adPlaceId,
            String theme,
            int num,
            ResultCallback<AdListResponse> cb) {
        HashMap<String, Object> parameters =
                new HashMap<String, Object>();
        parameters.put("adplace_id", adPlaceId);
        // Asks for exactly one ad starting at offset num, so callers page through ads one at a
        // time by raising num.
        parameters.put("limit", 1);
        parameters.put("start", num);
        // The theme is added only when it equals "1"; any other value, including null, leaves the
        // key out.
        if (TextUtils.equals(theme, "1")) {
            parameters.put("theme", theme);
        }
        submit(context,
                1005,
                parameters,
                cb);
    }

    /**
     * 上报广告被点击
     * @param context 上下文
     * @param advId 广告ID
     * @param adPlaceId 广告位ID
     * @param cb 调用完成后回调接口
     */
    public static void reportAdClick(Context context,
            int advId,
            String adPlaceId,
            ResultCallback<Object> cb) {
        HashMap<String, Object> parameters =
                new HashMap<String, Object>();
        parameters.put("adv_id", advId);
        parameters.put("adplace_id", adPlaceId);
        submit(context,
                1006,
                parameters,
                cb);
    }

    /**
     * 上报广告安装
     * @param context 上下文
     * @param advId 广告ID
     * @param adPlaceId 广告位ID
     * @param cb 调用完成后回调接口
     */
    public static void reportAdInstall(Context context,
            int advId,
            String adPlaceId,
            ResultCallback<Object> cb) {
        HashMap<String, Object> parameters =
                new HashMap<String, Object>();
        parameters.put("adv_id", advId);
        parameters.put("adplace_id", adPlaceId);
        submit(context, 1007,
                parameters,
                cb);
    }

    /**
     * 获取应用详情
     * @param context 上下文
     * @param advId 广告ID
     * @param cb 调用完成后回调接口
     */
    public static void requestAdInfo(Context context,
            int advId,
            ResultCallback<AppDetail> cb) {
        HashMap<String, Object> parameters =
                new HashMap<String, Object>();
        parameters.put("adv_id", advId);
        submit(context,
                1009,
                parameters,
                cb);
    }

    /**
     * args is varargs and no caller here passes any, so it arrives as an empty array.
     */
    private static<T> void submit(Context context, 
            int action,
            HashMap<String, Object> parameters,
            ResultCallback<T> callback, Object... args) {
        RequestHolder<T> task = new RequestHolder<T>();
        task.context = context;
        task.action = action;
        task.callback = callback;
        task.params = parameters;
        // Every request uses encryption type 2, which doRequest passes to both buildRequest and
        // packPacket.
        task.encryptType = 2;
        task.args = args;
        // RequestTask.compute reads the holder back as its first parameter and casts it to
        // RequestHolder.
        requestTask.submitDefault(task);
    }

    /**
     * Performs a single network attempt each time RequestTask.compute calls it. It records the
     * outcome in request.status and whether to try again in request.retry.
     */
    static final class AdRequestTask extends RequestTask {

        /**
         * The private constructor means only AdApi's static field creates an instance.
         */
        private AdRequestTask() {
        }

        @Override
        protected final <T> void doRequest(final Context context,
                String sessionId,
                final RequestHolder<T> request,
                final HashMap<String, Object> params,
                final int action, final ResultCallback<T> cb) {
            HttpPostRequest httpPostRequest = new HttpPostRequest();
            byte encryptType = request.encryptType;
            try {
                HttpClientManager httpClientManager = HttpClientManager.getInstance();
                String url = "http://ads.example/index/service/index";
                // The parameters are first encoded into bytes, then wrapped together with the
                // action and session id into the final packet.
                byte[] json = PacketCodec.buildRequest(context,
                        params,
                        encryptType);
                byte[] data = PacketCodec.packPacket(json,
                        encryptType,
                        action,
                        sessionId);
                httpPostRequest.setEntity(new ByteArrayEntity(data));

                HttpResponse r = httpClientManager.execute(context,
                        url,
                        httpPostRequest,
                        HttpResponse.class);
                byte[] packet = r.getBody();
                PacketCodec.Packet p = PacketCodec.unpackPacket(packet);
                // Header status 0 decodes the body and stops. Status 3 drops the session id and
                // retries. Any other value is mapped through ResultCode.fromCode and retried.
                int status = p.header.status;
                switch (status) {
                case 0: {
                    request.retry = false;
                    if (p.body != null && cb != null) {
                        String s = new String(p.body, "utf-8");
                        // Round-trips the body through JSONObject to normalise it; if it is not a
                        // JSON object, the raw string is kept.
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            s = jsonObject.toString();
                        } catch (Exception ignored) {
                        }
                        // 从回调实现的泛型接口中取出结果类型
                        Type type = null;
                        // Only interfaces declared directly on the callback's class are examined.
                        // The callback must therefore implement ResultCallback<X> with a concrete
                        // X, as in new ResultCallback<AppDetail>(){}; otherwise type stays null.
                        for (Type t : cb.getClass().getGenericInterfaces()) {
                            if (ResultCallback.class.isAssignableFrom(
                                    ConfigSerializer.TypeHelper.getRawType(t))) {
                                ParameterizedType pt = (ParameterizedType) t;
                                type = pt.getActualTypeArguments()[0];
                                break;
                            }
                        }
                        try {
                            Object o = ConfigSerializer.deserialize(s, type);
                            if (o != null) {
                                // Unchecked cast: the deserializer was asked for the callback's
                                // type argument.
                                request.result = (T) o;
                                request.status = ResultCode.SUCCEED;
                            } else {
                                request.status = ResultCode.DECODE_ERROR;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            request.status = ResultCode.DECODE_ERROR;
                        }
                    } else {
                        // A success reply with no body, or with no callback to decode for, counts
                        // as SUCCEED with a null result.
                        request.retry = false;
                        request.status = ResultCode.SUCCEED;
                    }
                    break;
                }
                case 3: {
                    request.retry = true;
                    // Removes this id from SessionService before compute's next attempt asks it
                    // for a session id again.
                    ServiceManager.getSessionService().clearSessionId(sessionId);
                    break;
                }
                default:
                    request.status = ResultCode.fromCode(status);
                    request.retry = true;
                    break;
                }
            } catch (UnsupportedEncodingException e) {
                // Every catch below sets retry, so any of these failures gets another attempt
                // until compute's three-attempt limit.
                request.retry = true;
                request.status = ResultCode.SERVER_ERROR;
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                request.retry = true;
                request.status = ResultCode.ENCODE_ERROR;
            } catch (NetworkDisconnectedException e) {
                e.printStackTrace();
                request.retry = true;
                request.status = ResultCode.NET_DISCONNECT;
            } catch (DecodeException e) {
                e.printStackTrace();
                request.retry = true;
                request.status = ResultCode.DECODE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                request.retry = true;
                request.status = ResultCode.NET_ERROR;
            }
        }
    }

}
