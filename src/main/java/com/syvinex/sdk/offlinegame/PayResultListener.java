/*
 * Acts as the Unipay result listener handed to Utils.initSDK by SyvinexApplication; PayResult has
 * an empty body, so results are discarded.
 */
package com.syvinex.sdk.offlinegame;

import com.unicom.dcLoader.Utils;

class PayResultListener implements Utils.UnipayPayResultListener {

    final SyvinexApplication application;

    PayResultListener(SyvinexApplication application) {
        super();
        this.application = application;
    }

    @Override
    public void PayResult(String sPayResultCode, int sOrderType, int sResultCode, String callbackInfo) {
    }
}
