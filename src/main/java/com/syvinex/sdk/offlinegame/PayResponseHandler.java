/*
 * Turns the server's answer to a pay request into a billing action or a listener result. A what of
 * -1 reports network failure 201, while 1 parses a PayResponse. Status 1 reports success and
 * status 2 reports restriction 204; any other status starts a payment using the returned order
 * number. That payment runs through an owner ExtPayment chosen by payment type, or through the
 * default payment, and reports to the same listener. Any other what, parse problem or exception
 * reports 203.
 */
package com.syvinex.sdk.offlinegame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syvinex.sdk.offlinegame.model.PayResponse;
import com.syvinex.sdk.offlinegame.model.ResponseEnvelope;
import com.syvinex.sdk.offlinegame.api.SyvinexListener;
import com.syvinex.sdk.offlinegame.api.pay.ExtPayment;
import com.syvinex.sdk.offlinegame.util.ResponseParser;
import com.syvinex.sdk.offlinegame.util.SdkUtils;
import com.syvinex.sdk.offlinegame.util.ValueConverter;

/**
 * 支付回应处理器
 */
class PayResponseHandler extends Handler {

    final Syvinex owner;
    /**
     * context, listener and feePoint are fixed at construction, and each branch below reports to
     * this listener exactly once or hands it to a payment.
     */
    private final Context context;
    private final SyvinexListener listener;  // 支付结果回调
    private final String feePoint;

    PayResponseHandler(Syvinex owner, SyvinexListener payResultListener, Context context, String feePoint) {
        super();
        this.owner = owner;
        listener = payResultListener;
        this.context = context;
        this.feePoint = feePoint;
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        if(msg != null && msg.obj != null){
            SdkUtils.log(msg.obj.toString());
        }

        // Only -1 and 1 are acted on, and every other code falls to the default failure.
        switch (msg.what) {
            case -1:
                listener.onFailure(201, "网络异常, 请稍候重试!");
                break;
            case 1:
                byte[] responseBytes = null;
                ResponseEnvelope responseObject = null;
                PayResponse payResponse = null;
                try{
                    responseBytes = msg.obj.toString().getBytes("ISO-8859-1");
                }catch(Exception e){}
                SdkUtils.log(com.syvinex.sdk.offlinegame.util.ByteUtils.toHex(responseBytes));
                try{
                    responseObject = ResponseParser.parse(responseBytes);
                    if(responseObject != null){
                        SdkUtils.log(responseObject.toString());
                        payResponse = (PayResponse)responseObject.getBody();
                    }
                }catch(Exception e){
                    SdkUtils.log("解析响应内容出错: " + e.getMessage());
                }
                // This if/else has no braces and wraps the whole try, so the else handles a failed
                // parse or a null body.
                if(responseObject != null && payResponse != null)
                try{
                    // For example, status 1 returns success at once, status 2 returns 204, and any
                    // other value such as 0 goes on to start a payment.
                    byte status = payResponse.getStatus();
                    if(1 == status){
                        listener.onSuccess(new Bundle());
                        return;
                    }
                    if(2 == status){
                        listener.onFailure(204, "用户受限");
                        return;
                    }
                    String orderNo = ValueConverter.asString(payResponse.getOrderNo());
                    byte payType = payResponse.getPaymentType();
                    SdkUtils.log(String.format("orderNo -> %s, paymentType: %s", orderNo, payType));
                    // 扩展计费类型
                    if(payType > 0){
                        // Type 1 uses mmPayment, type 14 uses agPayment and type 19 uses a fresh
                        // ExtPayment. Any other positive type reuses whatever owner.extPayment
                        // already held, since that field is shared across requests.
                        switch (payType) {
                            case 1:
                                // MM移动支付
                                owner.extPayment = owner.mmPayment;
                                break;
                            case 14:
                                // AG移动支付
                                owner.extPayment = owner.agPayment;
                                break;
                            case 19:
                                // 扩展支付
                                owner.extPayment = new ExtPayment();
                                break;
                            default:
                                break;
                        }
                        // If owner.extPayment is null this throws, and the catch below reports
                        // 203.
                        owner.extPayment.pay(context, feePoint, orderNo, listener);
                        return;
                    }
                    // 默认支付方式
                    owner.defaultPayment.pay(context, feePoint, orderNo, listener);
                }catch(Exception e){
                    // Catches any exception from reading the response or starting either payment.
                    listener.onFailure(203, "支付失败，请稍后重试");
                }
                else
                    listener.onFailure(203, "支付失败，请稍后重试");
                break;
            default:
                listener.onFailure(203, "支付失败，请稍后重试");
                break;
        }
    }

}
