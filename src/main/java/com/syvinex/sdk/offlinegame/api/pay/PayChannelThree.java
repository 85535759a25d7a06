/*
 * Bills by posting a binary pay request to Syvinex.URL_SERVER and judging the reply on the main
 * thread. A transport failure arrives as what != 1 and gives 201; a reply is parsed by
 * ResponseParser, and status 1 means success, 2 gives 204, anything else gives 203, including a
 * reply that cannot be parsed. init does nothing, so pay can be called directly.
 */
package com.syvinex.sdk.offlinegame.api.pay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syvinex.sdk.offlinegame.Syvinex;
import com.syvinex.sdk.offlinegame.api.Payment;
import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.syvinex.sdk.offlinegame.b.HttpClient;
import com.syvinex.sdk.offlinegame.model.ResponseEnvelope;
import com.syvinex.sdk.offlinegame.util.ResponseParser;
import com.syvinex.sdk.offlinegame.util.SdkUtils;

import org.apache.http.entity.ByteArrayEntity;

/**
 * 电信计费: 向 sdk 服务器发送支付请求, 响应状态 1 为支付成功, 2 为用户受限
 */
public class PayChannelThree implements Payment {

    @Override
    public void init(Context context) {
    }

    @Override
    public void pay(Context context, String paySN, String description, final SyvinexListener listener) {
        // A fresh handler per call captures this call's listener, so overlapping payments each get
        // their own result.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (1 != msg.what) {
                    listener.onFailure(201, "网络异常, 请稍候重试!");
                    return;
                }
                ResponseEnvelope response = null;
                try {
                    // HttpClient decoded the body as ISO-8859-1, which maps each byte to one char,
                    // so encoding back with the same charset restores the exact bytes.
                    response = ResponseParser.parse(msg.obj.toString().getBytes("ISO-8859-1"));
                    SdkUtils.log(response.toString());
                } catch (Exception e) {
                    SdkUtils.log("解析响应内容出错: " + e.getMessage());
                }
                if (response != null && 1 == response.getStatus()) {
                    listener.onSuccess(new Bundle());
                } else if (response != null && 2 == response.getStatus()) {
                    listener.onFailure(204, "用户受限");
                } else {
                    listener.onFailure(203, "支付失败，请稍后重试");
                }
            }
        };
        try {
            HttpClient.post(Syvinex.URL_SERVER, new ByteArrayEntity(SdkUtils.buildPayData(context, paySN)), handler);
        } catch (Exception e) {
            // If building the request fails, onFailure runs on the calling thread rather than the
            // main thread.
            listener.onFailure(203, "支付失败，请稍后重试");
        }
    }

    @Override
    public void exit(Context context, SyvinexListener listener) {
        listener.onSuccess(new Bundle());
    }

    @Override
    public void onPause() {
        SdkUtils.log("电信计费 onPause");
    }

    @Override
    public void onResume() {
        SdkUtils.log("电信计费 onResume");
    }

    @Override
    public void onStop() {
        SdkUtils.log("电信计费 onStop");
    }
}
