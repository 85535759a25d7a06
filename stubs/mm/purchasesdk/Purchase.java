// Stand-in for the China Mobile billing SDK: no billing service is reached; every order answers unpaid
// unless a test itself sets paid.
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {

    /** Set only by a test's own call. */
    public static boolean paid;

    private static final Purchase instance = new Purchase();
    private int orders;

    public static Purchase getInstance() {
        return instance;
    }

    public static String getReason(int code) {
        return code == 102 ? "订购成功" : "订购失败, 错误码 " + code;
    }

    public void init(Context context, OnPurchaseListener listener) {
        listener.onInitFinish(100);
    }

    public void order(Context context, String paycode, OnPurchaseListener listener) {
        if (!paid) {
            listener.onBillingFinish(401, null);
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("OrderId", String.valueOf(++orders));
        map.put("Paycode", paycode);
        listener.onBillingFinish(102, map);
    }
}
