/*
 * Returns the Settings.Secure ANDROID_ID, which may be null; SdkUtils.readDeviceId turns null into
 * "null".
 */
package com.syvinex.sdk.offlinegame.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识
 */
public class DeviceIdProvider {

    public static String getId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
