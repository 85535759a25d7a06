/*
 * Contract every billing channel implements: init, then pay with a fee-point code, plus exit and
 * lifecycle hooks, with results through SyvinexListener.
 */
package com.syvinex.sdk.offlinegame.api;

import android.content.Context;

/**
 * 计费方式
 */
public interface Payment {

    void init(Context context);

    void pay(Context context, String paySN, String description, SyvinexListener listener);

    void exit(Context context, SyvinexListener listener);

    void onPause();

    void onResume();

    void onStop();
}
