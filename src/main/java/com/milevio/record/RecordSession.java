/*
 * Builds session state from the optional asset properties file "record", falling back to defaults,
 * and keeps user id and batch id in the private "record" preferences. load is the only way to
 * construct it; init then logs this launch's open time once the user is registered. cache encrypts
 * each payload with AES, keyed by the MD5 of appKey with the MD5 of signKey as IV, and appends it
 * to one file under the cache directory.
 */
package com.milevio.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.common.util.RecordUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/** 统计会话：assets/record 的设置、用户 id、打开时间文件、缓存与批次号 */
public final class RecordSession {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Seconds since the epoch, fixed when the session is created, so init and getFirstOpenData
     * report the same launch time.
     */
    private final String openTime = String.valueOf(System.currentTimeMillis() / 1000);
    private String host;
    private int port;
    private String appKey;
    String signKey;
    /**
     * "realtime" and "batch" each have a check; any other value, such as "cache" in the tests,
     * makes both false.
     */
    String mode;
    boolean heartbeat;
    long interval;

    private RecordSession(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("record", Context.MODE_PRIVATE);
    }

    /**
     * A non-empty appKey argument beats the asset's value; a port or interval that is not a number
     * throws NumberFormatException from here.
     */
    public static RecordSession load(Context context, String appKey) {
        Properties conf = new Properties();
        try {
            InputStream in = context.getAssets().open("record");
            conf.load(in);
            in.close();
        } catch (Exception e) {
            // 没有设置文件时用默认值
        }
        RecordSession session = new RecordSession(context);
        session.host = conf.getProperty("host", "record.sdk.example");
        session.port = Integer.parseInt(conf.getProperty("port", "80"));
        session.appKey = TextUtils.isEmpty(appKey) ? conf.getProperty("appKey", "") : appKey;
        session.signKey = conf.getProperty("signKey", "");
        session.mode = conf.getProperty("mode", "realtime");
        // Heartbeat is on only when the property is exactly "1"; a missing key gives false.
        session.heartbeat = "1".equals(conf.getProperty("heartbeat"));
        session.interval = Long.parseLong(conf.getProperty("interval", "60000"));
        return session;
    }

    /** 记下本次打开的时间，注册后才写入文件（OpenRequest 去掉末尾的逗号） */
    public void init() {
        if (isRegistered()) {
            // Each registered launch appends "<seconds>,", so two launches leave "t1,t2,".
            append(getOpenTimeFile(), openTime + ",");
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isRegistered() {
        return !TextUtils.isEmpty(prefs.getString("UserId", null));
    }

    public void setUserId(String userId) {
        // commit writes synchronously, so isRegistered is true as soon as this returns with a
        // non-empty id.
        prefs.edit().putString("UserId", userId).commit();
    }

    public String getFirstOpenData() {
        return openTime;
    }

    public File getOpenTimeFile() {
        return new File(context.getFilesDir(), "record_open");
    }

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "gamexun_record");
    }

    /** 每段加密后 Base64（以换行结尾）再跟一个 '+'，UploadRequest 按此读回 */
    public void cache(String payload) {
        File dir = getCacheDir(context);
        // The directory must exist before FileOutputStream can create record.dat; append swallows
        // write errors, so a failed block is silently lost.
        dir.mkdirs();
        // The ',' is added before encryption, so decrypted blocks join into a comma-separated
        // list.
        byte[] data = RecordUtil.encrypt((payload + ",").getBytes(), getKey(), getIv());
        append(new File(dir, "record.dat"), Base64.encodeToString(data, Base64.URL_SAFE) + "+");
    }

    private static void append(File file, String text) {
        try {
            FileOutputStream out = new FileOutputStream(file, true);
            out.write(text.getBytes());
            out.close();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * UserId is "" until registration stores one.
     */
    public void fillParams(Map<String, String> params, boolean closing) {
        params.put("AppKey", appKey);
        params.put("UserId", prefs.getString("UserId", ""));
        if (closing) {
            // 注册时带上设备号
            params.put("DeviceId", Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }
    }

    public int getBatchId() {
        // Starts at 1 and moves only through onBatchSent, which persists id + 1.
        return prefs.getInt("BatchId", 1);
    }

    public void onBatchSent() {
        prefs.edit().putInt("BatchId", getBatchId() + 1).commit();
    }

    public boolean isRealtime() {
        return "realtime".equals(mode);
    }

    public boolean isBatchMode() {
        return "batch".equals(mode);
    }

    public boolean isHeartbeatEnabled() {
        return heartbeat;
    }

    public long getInterval() {
        return interval;
    }

    public byte[] getKey() {
        // Recomputed on each call: 16 bytes of MD5, so the cipher runs as AES-128.
        return RecordUtil.digest(appKey);
    }

    public byte[] getIv() {
        return RecordUtil.digest(signKey);
    }
}
