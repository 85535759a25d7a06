/*
 * Bills through the carrier's Purchase SDK: init registers an IapPurchaseListener that posts
 * results to a main-thread handler, and pay orders the code GameConfig.f1Config + paySN. The
 * handler maps 10001 to onSuccess and 10002 to onFailure(203, text), calling the listener saved by
 * the latest pay. init must run before pay, because pay passes purchaseListener, which only init
 * creates.
 */
package com.syvinex.sdk.offlinegame.api.pay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syvinex.sdk.offlinegame.GameConfig;
import com.syvinex.sdk.offlinegame.api.Payment;
import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.syvinex.sdk.offlinegame.util.SdkUtils;

import mm.purchasesdk.Purchase;

/**
 * 移动计费: 计费代码为移动计费编号 + 计费点, 结果由 IapPurchaseListener 发来 (10001 成功, 10002 失败)
 */
public class PayChannelOne implements Payment {

    private IapPurchaseListener purchaseListener;
    /**
     * Replaced by every pay call, so a result arriving after a second pay goes to the newer
     * listener.
     */
    private SyvinexListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SdkUtils.log(String.valueOf(msg.obj));
            // Only 10001 and 10002 reach the listener; any other what value is just logged.
            if (10001 == msg.what) {
                listener.onSuccess(new Bundle());
            } else if (10002 == msg.what) {
                listener.onFailure(203, String.valueOf(msg.obj));
            }
        }
    };

    @Override
    public void init(Context context) {
        purchaseListener = new IapPurchaseListener(context, handler);
        Purchase.getInstance().init(context, purchaseListener);
    }

    @Override
    public void pay(Context context, String paySN, String description, SyvinexListener listener) {
        this.listener = listener;
        Purchase.getInstance().order(context, GameConfig.f1Config + paySN, purchaseListener);
    }

    @Override
    public void exit(Context context, SyvinexListener listener) {
        // Exit needs no carrier step and succeeds at once.
        listener.onSuccess(new Bundle());
    }

    @Override
    public void onPause() {
        SdkUtils.log("移动计费 onPause");
    }

    @Override
    public void onResume() {
        SdkUtils.log("移动计费 onResume");
    }

    @Override
    public void onStop() {
        SdkUtils.log("移动计费 onStop");
    }
}
