/*
 * Prepares carrier billing at application start by detecting the SIM type with
 * GameConfig.detectTelecom, which may show a toast. Type 1 loads the native library "megjb", type
 * 2 initializes the dcLoader Utils SDK with a PayResultListener, and any other type does nothing.
 */
package com.syvinex.sdk.offlinegame;

import android.app.Application;

import com.unicom.dcLoader.Utils;

public class SyvinexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        int telecomType = GameConfig.detectTelecom(getApplicationContext());
        // 移动用户
        if (1 == telecomType) {
            try {
                // 加载动态库so
                System.loadLibrary("megjb");
            } catch (Exception | UnsatisfiedLinkError e) {
                System.out.println("加载SO库出错了: " + e.getMessage());
                e.printStackTrace();
            }
            return;
        }

        // 联通用户
        if (2 == telecomType) {
            try {
                Utils.getInstances().initSDK(this, new PayResultListener(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
