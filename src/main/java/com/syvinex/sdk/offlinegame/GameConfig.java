/*
 * Holds the SDK's process-wide billing and UI settings as public static fields. loadConfig fills
 * them, first setting telecomType from the SIM's IMSI through detectTelecom, then picking gameId,
 * then reading each key of the "conf" properties file when SdkUtils.loadProperties returns one.
 * The "f" and "gameId" values pass through SdkUtils.decode before they are parsed. getFeeRate and
 * getFeeTip later read the maps that parseFeeRates and parseFeePoints rebuild, so they return
 * empty defaults until loadConfig has run.
 */
package com.syvinex.sdk.offlinegame;

import android.content.Context;
import android.widget.Toast;

import com.syvinex.sdk.offlinegame.util.DeviceIdProvider;
import com.syvinex.sdk.offlinegame.util.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class GameConfig {

    /** 游戏ID*/
    public static int gameId = 100;
    /** 是否调试模式*/
    public static boolean debugMode = false;
    /** 网络类型 (1: 移动, 2: 联通, 3: 电信)*/
    public static int telecomType = 1;
    /** 计费方式(0: 自动检测, 1: 移动, 2: 联通, 3: 电信)*/
    public static int feeType = 0;
    /**
     * Read from the "f14" key by loadConfig, or empty string when the key is absent.
     */
    public static String f14Config = "";
    /** 移动计费编号*/
    public static String f1Config = "";
    /** 联通计费编号*/
    public static String f2Config = "";
    /** 电信计费编号*/
    public static String f3Config = "";
    /** 默认SIM卡类型 (0: 未知, 1: 移动, 2: 联通, 3: 电信)*/
    public static int defaultSimType = 3;
    /** UI模式*/
    public static int uiMode = 0;
    /** UI配置*/
    public static String uiConfig = "";
    /** 是否显示充值结果*/
    public static int showResultFlag = 1;
    /** 联通计费文件类型*/
    public static int uniFeeFileType = 0;


    public static List<Integer> intList = new ArrayList<Integer>();
    /** 屏蔽的支付方式*/
    public static List<Integer> shieldPmtList = new ArrayList<Integer>();


    /** 计费比率*/
    public static Map<String, Float> feeRates = new HashMap<String, Float>();
    /** 计费提醒语*/
    public static Map<String, String> feePointMap = new HashMap<String, String>();
    /** 渠道标记*/
    public static String channelTag = "";

    /**
     * Read from the "showSplash" key, or 0 when the key is absent.
     */
    public static int showSplash = 0;


    /**
     * Returns the rate parsed for feePoint, or 0f when the map is empty or the point is missing,
     * so a missing point and a zero rate look the same. For example, with decoded "f" of
     * "600#5|700#10", getFeeRate("700") gives 10.0 and getFeeRate("800") gives 0.
     */
    public static float getFeeRate(String feePoint){
        if(!feeRates.isEmpty() && feeRates.containsKey(feePoint))
        {
            return feeRates.get(feePoint);
        }
        return 0f;
    }

    /**
     * 获取sim卡类型
     *
     * @param context
     * @return 1： 移动，2：联通，3：电信 , 0：出错或其他
     */
    public static int detectTelecom(Context context) {
        // This starting value is overwritten on every path below.
        int telecom = 3;
        String imsi = null;
        try {
            imsi = SdkUtils.getImsi(context);
        } catch(Exception e) {
        }

        // A failed IMSI read is swallowed above, so it lands here as null; substring(3, 5) below
        // needs at least five characters, so shorter values also toast and return 0.
        if (imsi == null || imsi.length() < 5) {
            Toast.makeText(context, "sim卡状态有误, 请检测sim卡!", Toast.LENGTH_LONG).show();
            return 0;
        }
        // Takes the two characters after the first three. For example, "12301..." gives "01" and
        // returns 2, while any code not listed returns 0, the same value as the error case.
        String mnc = imsi.substring(3, 5);
        if ("00".equals(mnc) || "02".equals(mnc) || "07".equals(mnc)) {
            telecom = 1;
        } else if ("01".equals(mnc)) {
            telecom = 2;
        } else if ("03".equals(mnc)) {
            telecom = 3;
        } else {
            telecom = 0;
        }
        return telecom;
    }

    /**
     * 加载配置
     * @param context
     */
    public static void loadConfig(Context context, int defaultGameId) {
        // 判断运营商
        telecomType = detectTelecom(context);
        // 加载配置文件
        Properties props = SdkUtils.loadProperties(context, "conf");
        // The channel id becomes gameId unless it is null or equals 100, the field's initial
        // value; otherwise the default game id is used.
        if (SdkUtils.getChannelId(context) != null && 100 != SdkUtils.getChannelId(context).intValue()) {
            gameId = SdkUtils.getChannelId(context);
        } else {
            gameId = SdkUtils.getDefaultGameId(context);
        }
        // With no properties file only the stored game id is written, and every other field keeps
        // its previous value.
        if (props != null) {
            String value = props.getProperty("debug");
            // debugMode is only ever set to true here, so a later load without "debug=1" does not
            // clear it.
            if (value != null && "1".equals(value)) {
                debugMode = true;
            }
            // 计费类型
            String tmp = props.getProperty("feeType");
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and that
            // escapes loadConfig, leaving the fields assigned after it unchanged.
            feeType = (tmp == null) ? 0 : Integer.parseInt(tmp);

            f1Config = props.getProperty("f1") == null ? "" : props.getProperty("f1");
            f14Config = props.getProperty("f14") == null ? "" : props.getProperty("f14");
            f2Config = props.getProperty("f2") == null ? "" : props.getProperty("f2");
            f3Config = props.getProperty("f3") == null ? "" : props.getProperty("f3");
            uniFeeFileType = props.getProperty("uniFeeFileType") == null ? 0 : Integer.parseInt(props.getProperty("uniFeeFileType"));

            showSplash = props.getProperty("showSplash") == null ? 0 : Integer.parseInt(props.getProperty("showSplash"));

            // UI模式
            tmp = props.getProperty("uiMode");
            uiMode = (tmp == null) ? 0 : Integer.parseInt(tmp);

            // UI 配置  图标1,图标2......
            uiConfig = props.getProperty("uiConfig") == null ? "" : props.getProperty("uiConfig");

            // 充值结果是否显示
            showResultFlag = props.getProperty("showResultFlag") == null ? 1 : Integer.parseInt(props.getProperty("showResultFlag"));

            // IMSI为空情况处理
            if (!"".equals(f1Config) && "".equals(SdkUtils.getPayImsi(context))) {
                // Runs only when f1 billing is configured and the stored pay IMSI is exactly the
                // empty string. The replacement is "CM_" plus the device id, or a fixed value when
                // that id is null or empty.
                String newImsi = null;
                String cmNo = DeviceIdProvider.getId(context);
                if (null != cmNo && !"".equals(cmNo)) {
                    newImsi = "CM_"+cmNo;
                } else {
                    //  默认IMSI
                    newImsi = "CM_0000000001";
                }
                SdkUtils.setPayImsi(context, newImsi);
            }
            // 计费比率
            if (props.getProperty("f") != null) {
                // The value is decoded before parsing, and parseFeeRates replaces feeRates only if
                // the decoded text is non-empty.
                tmp = SdkUtils.decode(props.getProperty("f"));
                parseFeeRates(tmp);
            }

            if (props.getProperty("feepoint") != null) {
                parseFeePoints(props.getProperty("feepoint"));
            }
            // 游戏id
            if (props.getProperty("gameId") != null) {
                tmp = SdkUtils.decode(props.getProperty("gameId"));
                // This game id is stored through SdkUtils and is separate from the gameId field
                // set above. It comes from the decoded "gameId" key, or from defaultGameId when
                // the key is absent.
                SdkUtils.setGameId(context, Integer.parseInt(tmp));
            } else {
                SdkUtils.setGameId(context, defaultGameId);
            }
        } else {
            SdkUtils.setGameId(context, defaultGameId);
        }
        SdkUtils.log(String.format("telecom: %s", telecomType));
    }

    /**
     * 获取计费提醒语
     * @param type
     * @return
     */
    public static String getFeeTip(String type) {
        // Returns "" when no tip was parsed for type.
        if (!feePointMap.isEmpty() && feePointMap.containsKey(type))
            return feePointMap.get(type);
        return "";
    }

    /**
     * 切分计费提醒语
     *
     * @param feePoint
     *            计费点#提醒语|...
     */
    private synchronized static void parseFeePoints(String feePoint) {
        if (feePoint == null || feePoint.length() <= 0) {
            return;
        }
        // The clear happens only after the empty check, so empty input keeps the old map.
        feePointMap.clear();
        String[] srcArray = feePoint.split("\\|");
        for (String srcStr : srcArray) {
            try {
                // An entry without '#' throws at array[1] and is skipped by the catch, and any
                // text after a second '#' is ignored. For example, "a#b|c" yields {a=b}.
                String[] array = srcStr.split("#");
                String fee = array[0];
                String tips = array[1];
                feePointMap.put(fee, tips);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 切分计费比率
     *
     * @param feeRate
     *            600#5|700#10|...
     */
    private synchronized static void parseFeeRates(String feeRate) {
        if (feeRate == null || feeRate.length() <= 0) {
            return;
        }
        feeRates.clear();
        String[] srcArray = feeRate.split("\\|");
        for (String srcStr : srcArray) {
            try {
                String[] array = srcStr.split("#");
                // The rate is parsed before the key is used, so a bad number skips just that
                // entry. For example, "600#5|700#x" yields {600=5.0}.
                float rate = Float.parseFloat(array[1]);
                String point = array[0];
                feeRates.put(point, rate);
            } catch (Exception e) {
                continue;
            }
        }
    }
}
