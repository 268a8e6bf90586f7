/*
 * Stand-in for the pay SDK's plugin (a billing service that no registry serves, so it is not
 * rebuilt). It never pays: every request, and every WeChat response handed to its WeChat
 * listener, is answered through the listener with a code that is not a success.
 */
package com.chinaums.pppay.unify;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class UnifyPayPlugin {
    /** The only answer this stand-in gives: not paid. */
    public static final String CODE_NOT_PAID = "STUB_NOT_PAID";
    public static final String INFO_NOT_PAID = "pay SDK stand-in: not paid";

    public interface WXListener {
        void onResponse(Activity activity, BaseResp baseResp);
    }

    private static UnifyPayPlugin sInstance;
    private UnifyPayListener mListener;
    private final WXListener mWXListener = (activity, baseResp) -> answerNotPaid("WeChat response");

    private UnifyPayPlugin() {
    }

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UnifyPayPlugin();
        }
        return sInstance;
    }

    public void setListener(UnifyPayListener listener) {
        mListener = listener;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        answerNotPaid("channel " + request.payChannel);
    }

    /** The stand-in is registered with no WeChat app. */
    public String getAppId() {
        return "";
    }

    public WXListener getWXListener() {
        return mWXListener;
    }

    public void clean() {
        mListener = null;
    }

    private void answerNotPaid(String what) {
        UnifyPayListener listener = mListener;
        if (listener != null) {
            listener.onResult(CODE_NOT_PAID, INFO_NOT_PAID + ", " + what);
        }
    }
}
