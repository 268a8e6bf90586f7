/*
 * Bridges a uni-app JS call to the UnifyPay plugin. pay checks payData, maps the front-end channel
 * name to a channel code, stores the JS callback and sends a UnifyPayRequest with this module as
 * listener. The plugin later calls onResult, which moves to the main thread, hands resultCode and
 * resultInfo to the stored callback once, then calls clean on the plugin. Only one callback is
 * held at a time, so a second pay before the first result replaces the earlier callback.
 */
package com.velnovo.app.mesphere;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class QmfPayModule extends UniModule implements UnifyPayListener {

    /**
     * Posts onResult work to the main thread, where pendingCallback is read and cleared.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UniJSCallback pendingCallback;

    /**
     * 前端传 WEIXIN / WEIXIN_MINI / ALIPAY / ALIPAY_MINI / ALI_SDK，转为渠道码：
     * 01 微信、02 支付宝、03 支付宝小程序、05 微信小程序、06 支付宝 SDK；其他值原样透传。
     */
    private static String resolvePayChannel(String raw) {
        // Null, empty and WEIXIN all give 01, so a request without payChannel defaults to 01.
        if (raw == null || raw.isEmpty() || "WEIXIN".equals(raw)) {
            return "01";
        }
        if ("WEIXIN_MINI".equals(raw)) {
            return "05";
        }
        if ("ALIPAY".equals(raw)) {
            return "02";
        }
        if ("ALIPAY_MINI".equals(raw)) {
            return "03";
        }
        if ("ALI_SDK".equals(raw)) {
            return "06";
        }
        return raw;
    }
    @UniJSMethod(uiThread = true)
    public void pay(JSONObject options, UniJSCallback callback) {
        // Without a callback there is nowhere to report, so the call returns before any request is
        // sent.
        if (callback == null) return;
        String payData = options != null ? options.getString("payData") : null;
        if (payData == null || payData.isEmpty()) {
            JSONObject err = new JSONObject();
            err.put("code", "INVALID_PARAM");
            err.put("message", "payData 不能为空");
            callback.invoke(err);
            return;
        }
        String payChannel = resolvePayChannel(options != null ? options.getString("payChannel") : null);
        // Stored before sendPayRequest so a result arriving during the send still finds it.
        pendingCallback = callback;
        UnifyPayPlugin plugin = UnifyPayPlugin.getInstance(mUniSDKInstance.getContext());
        plugin.setListener(this);
        UnifyPayRequest req = new UnifyPayRequest();
        req.payChannel = payChannel;
        req.payData = payData;
        plugin.sendPayRequest(req);
    }

    @Override
    public void onResult(String resultCode, String resultInfo) {
        mainHandler.post(() -> {
            UniJSCallback cb = pendingCallback;
            // Cleared before invoking, so a repeated onResult finds null and invokes nothing.
            pendingCallback = null;
            if (cb != null) {
                JSONObject data = new JSONObject();
                data.put("resultCode", resultCode == null ? "" : resultCode);
                data.put("resultInfo", resultInfo == null ? "" : resultInfo);
                cb.invoke(data);
            }
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                UnifyPayPlugin.getInstance(mUniSDKInstance.getContext()).clean();
            }
        });
    }
}
