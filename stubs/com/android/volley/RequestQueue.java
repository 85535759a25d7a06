// Stand-in for the Volley fork that the analytics requests (com.milevio.record) are written for.
package com.android.volley;

import android.os.Handler;
import android.util.Log;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Posts each request's body as a form on one worker thread, in order. */
public final class RequestQueue {
    private final Handler handler;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, Volley.tag + ":network");
            thread.setDaemon(true);
            return thread;
        }
    });

    public RequestQueue(Handler handler) {
        this.handler = handler;
    }

    public <T> void add(final Request<T> request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    private <T> void perform(final Request<T> request) {
        RetryPolicy policy = request.getRetryPolicy();
        int timeout = policy.timeoutMs;
        int status = 0;
        IOException failure = null;
        // Any failure, a refused connection or any non-2xx status alike, is retried until
        // maxRetries is used up; Volley's network layer by default retries only timeouts and 401
        // or 403 answers.
        for (int attempt = 0; attempt <= policy.maxRetries; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(request.url).openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] body = request.getBody();
                OutputStream out = conn.getOutputStream();
                out.write(body != null ? body : new byte[0]);
                out.close();
                status = conn.getResponseCode();
                if (status / 100 == 2) {
                    final Response<T> response = request.parseNetworkResponse(new NetworkResponse(conn.getInputStream().readAllBytes()));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.deliverResponse(response.result);
                        }
                    });
                    return;
                }
                failure = new IOException("HTTP " + status);
            } catch (IOException e) {
                failure = e;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            timeout += (int) (timeout * policy.backoffMultiplier);
        }
        Log.println(Volley.level, Volley.tag, request.url + " failed: " + failure);
        final Response.ErrorListener listener = request.errorListener;
        if (listener != null) {
            final VolleyError error = new VolleyError(request.url, failure);
            final int id = status;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorResponse(error, id);
                }
            });
        }
    }
}
