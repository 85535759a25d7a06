// Stand-in for the Volley fork that the analytics requests (com.milevio.record) are written for.
package com.android.volley.toolbox;

import android.content.Context;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;

public final class Volley {
    public static String tag = "Volley";
    public static int level = android.util.Log.DEBUG;

    private Volley() {
    }

    /** Log tag and level of the queue's messages. */
    public static void setTag(String tag, int level) {
        Volley.tag = tag;
        Volley.level = level;
    }

    public static RetryPolicy getDefaultRetryPolicy(int timeoutMs, int maxRetries, float backoff) {
        return new RetryPolicy(timeoutMs, maxRetries, backoff);
    }

    /** Results are delivered on the handler's thread. */
    public static RequestQueue newRequestQueue(Context context, Handler handler) {
        return new RequestQueue(handler);
    }
}
