/*
 * Receives responses through IWXAPI.handleIntent, both on first launch and on later intent
 * delivery, forwards COMMAND_PAY_BY_WX responses to the UnifyPayPlugin WX listener, and finishes
 * after each response.
 */
package com.velnovo.app.mesphere.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调 Activity，将支付结果转交给 UnifyPayPlugin 的微信监听器。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The IWXAPI takes its app id from the UnifyPayPlugin singleton's getAppId.
        api = WXAPIFactory.createWXAPI(this, UnifyPayPlugin.getInstance(this).getAppId());

        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; the null check covers an api
        // that was not yet created.
        setIntent(intent);
        if (api != null) api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp != null) {
            /* 银联SDK 处理微信 */
            if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                // Responses of other types, or arriving with no WX listener registered, are
                // dropped.
                if (UnifyPayPlugin.getInstance(this).getWXListener() != null) {
                    UnifyPayPlugin.getInstance(this).getWXListener().onResponse(this, baseResp);
                }
            }
        }
        // Finishes after every response, including a null one, so this activity never stays open.
        finish();
    }
}
