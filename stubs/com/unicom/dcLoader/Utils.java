// Stand-in for the China Unicom billing SDK: no billing service is reached; every payment answers unpaid (2)
// unless a test itself sets paid (1).
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public class Utils {

    public interface UnipayPayResultListener {
        void PayResult(String sPayResultCode, int sOrderType, int sResultCode, String callbackInfo);
    }

    /** Set only by a test's own call. */
    public static boolean paid;

    private static final Utils instance = new Utils();

    public static Utils getInstances() {
        return instance;
    }

    public void initSDK(Context context, UnipayPayResultListener listener) {
        Log.i("Unipay", "SDK started for " + context.getPackageName());
    }

    public void pay(Context context, String payCode, UnipayPayResultListener listener) {
        listener.PayResult(payCode, 0, paid ? 1 : 2, paid ? "支付成功" : "支付失败");
    }
}
