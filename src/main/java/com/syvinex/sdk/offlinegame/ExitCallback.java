/*
 * Wraps the game's exit listener: each outcome is logged, then forwarded unchanged, the success
 * bundle or the failure code and message alike.
 */
package com.syvinex.sdk.offlinegame;

import android.os.Bundle;

import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.syvinex.sdk.offlinegame.util.SdkUtils;

/**
 * 退出回调: 计费方式退出后通知游戏
 */
class ExitCallback implements SyvinexListener {

    final Syvinex owner;
    private final SyvinexListener listener;

    ExitCallback(Syvinex owner, SyvinexListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Bundle result) {
        SdkUtils.log("退出成功");
        listener.onSuccess(result);
    }

    @Override
    public void onFailure(int code, String msg) {
        SdkUtils.log("退出失败: " + msg);
        listener.onFailure(code, msg);
    }
}
