/*
 * Static helpers for the billing code: game id, pay IMSI, user id and reply flags live in the
 * private "syvinex" preferences, the device, SIM, network, app and channel readers turn missing
 * values into strings, and two builders write the binary request bodies that HttpClient posts.
 * Each builder's field order must match what the server reads, just as ResponseParser mirrors the
 * replies. Preference writes use apply, so disk writes are asynchronous, though reads in the same
 * process see them at once.
 */
package com.syvinex.sdk.offlinegame.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syvinex.sdk.offlinegame.Syvinex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * sdk 工具: 设备与应用信息, 保存的配置, 上报数据
 */
public class SdkUtils {

    private static final String TAG = "Syvinex";
    private static final String SDK_VERSION = "1.0";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("syvinex", Context.MODE_PRIVATE);
    }

    public static void log(String msg) {
        // String.valueOf lets a null message log as "null" instead of failing.
        Log.d(TAG, String.valueOf(msg));
    }

    public static String getImsi(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    /**
     * 读取 assets 中的配置文件 (UTF-8), 失败时返回 null
     */
    public static Properties loadProperties(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            Properties props = new Properties();
            // A UTF-8 reader keeps non-ASCII values intact, whereas Properties.load on a raw
            // stream assumes ISO-8859-1.
            props.load(new InputStreamReader(in, "UTF-8"));
            in.close();
            return props;
        } catch (IOException e) {
            log("读取配置出错: " + e.getMessage());
            // Only IOException is caught, so a missing asset gives null and callers must check for
            // it.
            return null;
        }
    }

    /**
     * 渠道编号: AndroidManifest 中的 meta-data SYVINEX_CHANNEL, 没有时返回 null
     */
    public static Integer getChannelId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // No meta-data, or no SYVINEX_CHANNEL key, gives null rather than 0.
            return data != null && data.containsKey("SYVINEX_CHANNEL") ? data.getInt("SYVINEX_CHANNEL") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getDefaultGameId(Context context) {
        return getGameId(context);
    }

    public static int getGameId(Context context) {
        // 100 until setGameId stores another; getDefaultGameId returns this same value.
        return prefs(context).getInt("gameId", 100);
    }

    public static void setGameId(Context context, int gameId) {
        prefs(context).edit().putInt("gameId", gameId).apply();
    }

    public static String getPayImsi(Context context) {
        return prefs(context).getString("payImsi", "");
    }

    public static void setPayImsi(Context context, String imsi) {
        prefs(context).edit().putString("payImsi", imsi).apply();
    }

    /** 配置中隐藏的值原样返回 */
    public static String decode(String value) {
        return value;
    }

    public static String getUserId(Context context) {
        return prefs(context).getString("userId", "");
    }

    public static void saveUserId(Context context, String userId) {
        prefs(context).edit().putString("userId", userId).apply();
    }

    public static void saveDefaultSimType(Context context, int simType) {
        prefs(context).edit().putInt("defaultSimType", simType).apply();
    }

    public static void saveShowResultFlag(Context context, int flag) {
        prefs(context).edit().putInt("showResultFlag", flag).apply();
    }

    public static String readDeviceId(Context context) {
        // A null ANDROID_ID becomes the four-character string "null", not "".
        return String.valueOf(DeviceIdProvider.getId(context));
    }

    public static String readSimInfo(Context context) {
        try {
            // An exception while reading the subscriber id gives "", while a null id gives "null".
            return String.valueOf(getImsi(context));
        } catch (Exception e) {
            return "";
        }
    }

    public static String readNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A type name such as "WIFI" or "MOBILE", or "" when there is no active network.
        return info == null ? "" : String.valueOf(info.getTypeName());
    }

    public static String readAppInfo(Context context) {
        try {
            // Package and version name joined by a comma, for example "com.game,1.2"; if the
            // package is not found only its name is returned.
            return context.getPackageName() + ","
                    + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return context.getPackageName();
        }
    }

    public static String readChannelInfo(Context context) {
        // With no channel meta-data this is the string "null".
        return String.valueOf(getChannelId(context));
    }

    public static String readSdkVersion(Context context) {
        return SDK_VERSION;
    }

    /**
     * 进入游戏上报: 消息类型, 设备, SIM卡, 网络, 游戏编号, 应用, 渠道, sdk版本
     */
    public static byte[] buildEnterGameData(String deviceId, String simInfo, String network, int gameId,
            String appInfo, String devInfo, String sdkVersion) {
        // gameId is a four-byte big-endian int, and every string goes through writeUTF. A string
        // longer than 65535 encoded bytes throws UTFDataFormatException, an IOException, so null
        // is returned; a null string throws NullPointerException, which is not caught.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(Syvinex.MSG_TYPE_INIT);
            out.writeUTF(deviceId);
            out.writeUTF(simInfo);
            out.writeUTF(network);
            out.writeInt(gameId);
            out.writeUTF(appInfo);
            out.writeUTF(devInfo);
            out.writeUTF(sdkVersion);
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 支付请求: 消息类型, 游戏编号, 用户id, 计费点
     */
    public static byte[] buildPayData(Context context, String feePoint) throws IOException {
        // Unlike buildEnterGameData, IOException propagates; PayChannelThree turns it into a 203
        // failure.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(Syvinex.MSG_TYPE_PAY);
        // The default game id 100 goes out as the bytes 00 00 00 64.
        out.writeInt(getGameId(context));
        out.writeUTF(getUserId(context));
        out.writeUTF(feePoint);
        return bytes.toByteArray();
    }
}
