/*
 * Bills through the carrier SDK's Utils pay call with the code GameConfig.f2Config + paySN; its
 * callback maps result code 1 to onSuccess and any other code to onFailure(203) with callbackInfo
 * as the message. init does nothing, and exit succeeds at once.
 */
package com.syvinex.sdk.offlinegame.api.pay;

import android.content.Context;
import android.os.Bundle;

import com.syvinex.sdk.offlinegame.GameConfig;
import com.syvinex.sdk.offlinegame.api.Payment;
import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.syvinex.sdk.offlinegame.util.SdkUtils;
import com.unicom.dcLoader.Utils;

/**
 * 联通计费: SyvinexApplication 已启动联通计费 sdk, 计费代码为联通计费编号 + 计费点
 */
public class PayChannelTwo implements Payment {

    @Override
    public void init(Context context) {
    }

    @Override
    public void pay(Context context, String paySN, String description, final SyvinexListener listener) {
        // The listener runs on whatever thread the SDK calls back on; no handler moves it to the
        // main thread here.
        Utils.getInstances().pay(context, GameConfig.f2Config + paySN, new Utils.UnipayPayResultListener() {
            @Override
            public void PayResult(String sPayResultCode, int sOrderType, int sResultCode, String callbackInfo) {
                SdkUtils.log(String.format("联通计费结果: %s, %s", sPayResultCode, sResultCode));
                // 1: 支付成功
                if (1 == sResultCode) {
                    listener.onSuccess(new Bundle());
                } else {
                    listener.onFailure(203, callbackInfo);
                }
            }
        });
    }

    @Override
    public void exit(Context context, SyvinexListener listener) {
        listener.onSuccess(new Bundle());
    }

    @Override
    public void onPause() {
        SdkUtils.log("联通计费 onPause");
    }

    @Override
    public void onResume() {
        SdkUtils.log("联通计费 onResume");
    }

    @Override
    public void onStop() {
        SdkUtils.log("联通计费 onStop");
    }
}
