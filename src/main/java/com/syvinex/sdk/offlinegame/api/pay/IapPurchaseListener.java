/*
 * Turns mm.purchasesdk billing callbacks into messages on the Handler passed to the constructor;
 * only onBillingFinish does any work. Codes 102, 104 and 1001 count as success and send message
 * 10001 with a summary of the order fields. Any other code sends 10002 with the text from
 * Purchase.getReason. The message object is always the result string.
 */
package com.syvinex.sdk.offlinegame.api.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syvinex.sdk.offlinegame.util.SdkUtils;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IapPurchaseListener implements OnPurchaseListener{
private final String tag ="IAPListener";
private Context context;
private Handler handler;
	public IapPurchaseListener(Context context,Handler handler) {
		this.context = context;
		this.handler  = handler;
	}
	@Override
	public void onAfterApply() {
		
	}

	@Override
	public void onAfterDownload() {
		
	}
	
	@Override
	public void onBeforeApply() {

	}
	
	@Override
	public void onBeforeDownload() {
		
	}
	
	@Override
	public void onBillingFinish(int code, HashMap map) {
		SdkUtils.log("billing finish, status code = " + code );
		String result = "订购结果：";
		// 102, 104, 1001 表示订购成功
		if(code==102||code==104 || code==1001){
			// On a success code with a null map, no message is sent at all, so the handler never
			// hears of the purchase.
			if (map != null) {
				String OrderID = (String) map.get("OrderId");
				// A field is appended only when it is non-blank. For example, OrderId "A1" and
				// Paycode "P9" give "订购结果：,OrderID ： A1,Paycode:P9".
				if (OrderID != null && OrderID.trim().length() != 0) {
					result = result + ",OrderID ： " + OrderID;
				}
				String Paycode = (String) map.get("Paycode");
				if (Paycode != null && Paycode.trim().length() != 0) {
					result = result + ",Paycode:" + Paycode;
				}
				String TradeID = (String) map.get("TradeID");
				if (TradeID != null && TradeID.trim().length() != 0) {
					result = result + ",tradeID:" + TradeID;
				}
				String OrderType = (String) map.get("OrderType");
				if (OrderType != null && OrderType.trim().length() != 0) {
					result = result + ",ORDERTYPE:" + OrderType;
				}
				// The handler reads what 10001 as success.
				Message msg = handler.obtainMessage(10001);
				msg.obj = result;
				msg.sendToTarget();
			}
		}else{
			
				String failResult = "订购结果：";
				failResult = failResult+Purchase.getReason(code);
				// The handler reads what 10002 as failure.
				Message msg = handler.obtainMessage(10002);
				msg.obj = failResult;
				msg.sendToTarget();
				
		}
	}

	@Override
	public void onInitFinish(int code) {

	}
	
	@Override
	public void onQueryFinish(int code, HashMap map) {
		
	}

	@Override
	public void onUnsubscribeFinish(int code) {

	}
}
