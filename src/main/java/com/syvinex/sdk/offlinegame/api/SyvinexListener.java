/*
 * Receives each outcome as a success bundle or as a code and message.
 */
package com.syvinex.sdk.offlinegame.api;

import android.os.Bundle;

/**
 * 结果监听器 (初始化, 支付, 退出)
 */
public interface SyvinexListener {

    void onSuccess(Bundle result);

    void onFailure(int code, String msg);
}
