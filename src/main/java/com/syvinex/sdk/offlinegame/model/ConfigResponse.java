/*
 * Immutable holder for the fields ResponseParser reads from an init reply: the user id, three
 * single-byte flags widened to int, and the shieldPayments string. toString lists every field for
 * logging.
 */
package com.syvinex.sdk.offlinegame.model;

/**
 * 初始化响应的配置
 */
public class ConfigResponse {

    private final String userId;
    /**
     * Comes from a signed byte, so a wire value of 0xFF arrives as -1, not 255.
     */
    private final int defaultSimType;
    private final int showResultFlag;
    private final int gameCenterFlag;
    private final String shieldPayments;

    public ConfigResponse(String userId, int defaultSimType, int showResultFlag, int gameCenterFlag,
            String shieldPayments) {
        this.userId = userId;
        this.defaultSimType = defaultSimType;
        this.showResultFlag = showResultFlag;
        this.gameCenterFlag = gameCenterFlag;
        this.shieldPayments = shieldPayments;
    }

    public String getUserId() {
        return userId;
    }

    public int getDefaultSimType() {
        return defaultSimType;
    }

    public int getShowResultFlag() {
        return showResultFlag;
    }

    public int getGameCenterFlag() {
        return gameCenterFlag;
    }

    public String getShieldPayments() {
        return shieldPayments;
    }

    @Override
    public String toString() {
        return String.format("userId: %s, defaultSimType: %s, showResultFlag: %s, gameCenterFlag: %s, shieldPayments: %s",
                userId, defaultSimType, showResultFlag, gameCenterFlag, shieldPayments);
    }
}
