/*
 * Handles the server's reply to the init request on this Handler's thread. The text in msg.obj is
 * turned back into bytes and parsed by ResponseParser into a ConfigResponse. Its user id, default
 * SIM type and result flag are saved through SdkUtils, the Danji37 game center is shown or hidden,
 * and GameConfig.shieldPmtList is rebuilt. Whatever happens during parsing, the owner's
 * initListener always receives onSuccess.
 */
package com.syvinex.sdk.offlinegame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dj37.Danji37;
import com.syvinex.sdk.offlinegame.model.ConfigResponse;
import com.syvinex.sdk.offlinegame.model.ResponseEnvelope;
import com.syvinex.sdk.offlinegame.util.ByteUtils;
import com.syvinex.sdk.offlinegame.util.ResponseParser;
import com.syvinex.sdk.offlinegame.util.SdkUtils;

/**
 * 初始化回应处理器
 */
class InitResponseHandler extends Handler {

    /**
     * Supplies the context used for saving values and the initListener notified at the end.
     */
    final Syvinex owner;

    InitResponseHandler(Syvinex owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The normal Handler dispatch runs first, and the parsing below runs in addition to it.
        super.dispatchMessage(msg);
        if (msg != null){
            if(msg.obj != null){
                byte[] responseBytes = null;
                ResponseEnvelope responseObject = null;
                try{
                    // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the string
                    // turns back into the raw response bytes; on failure responseBytes stays null.
                    responseBytes = msg.obj.toString().getBytes("ISO-8859-1");
                }catch(Exception e){}
                SdkUtils.log(ByteUtils.toHex(responseBytes));
                try{
                    responseObject = ResponseParser.parse(responseBytes);
                    if(responseObject != null && responseObject.getBody() != null){
                        // 清除屏蔽的支付方式
                        GameConfig.shieldPmtList.clear();
                        SdkUtils.log(responseObject.toString());
                        ConfigResponse config = (ConfigResponse)responseObject.getBody();
                        // 保存用户id
                        SdkUtils.saveUserId(owner.context, config.getUserId());
                        // 默认SIM卡类型
                        SdkUtils.saveDefaultSimType(owner.context, config.getDefaultSimType());
                        // 是否显示充值结果
                        SdkUtils.saveShowResultFlag(owner.context, config.getShowResultFlag());

                        try {
                            // A flag other than 0 or 1 leaves the game center unchanged, and any
                            // failure here is ignored so the rest of the config still applies.
                            if(1 == config.getGameCenterFlag())
                                Danji37.getInstance().showGameCenter(owner.context);
                            else if (config.getGameCenterFlag() == 0)
                                Danji37.getInstance().hideGameCenter(owner.context);

                        } catch (Exception ignored) {
                        }

                        // The ids are '#'-separated integers, so "3#7" adds 3 and 7. A non-numeric
                        // id throws to the outer catch, and the ids added before it remain in the
                        // list.
                        if(config.getShieldPayments() != "" && config.getShieldPayments().length() > 0){
                            String[] paymentIds = config.getShieldPayments().split("#");
                            for(String str : paymentIds){
                                // 屏蔽的支付方式
                                GameConfig.shieldPmtList.add(Integer.parseInt(str));
                            }
                            SdkUtils.log("shield pmt: " + GameConfig.shieldPmtList.toString());
                        }

                    }
                }catch(Exception e){
                    SdkUtils.log("解析响应内容出错: " + e.getMessage());
                }
            }
        }

        // 初始化结果回调
        if (owner.initListener != null) {
            // The bundle is always empty, and this call is reached whether or not parsing
            // succeeded.
            owner.initListener.onSuccess(new Bundle());
        }
    }
}
