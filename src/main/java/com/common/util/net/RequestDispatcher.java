/*
 * Sends Volley requests through one queue, built lazily on the first submit with the handler given
 * at construction.
 */
package com.common.util.net;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** 把请求交给 Volley 队列，结果回到 handler 所在的线程 */
public final class RequestDispatcher {
    private final Handler handler;
    private RequestQueue queue;

    public RequestDispatcher(Handler handler) {
        this.handler = handler;
    }

    public void submit(Context context, Request<?> request) {
        // The first submit's context builds the queue; later calls reuse it and their context is
        // not used.
        if (queue == null) {
            queue = Volley.newRequestQueue(context, handler);
        }
        queue.add(request);
    }
}
