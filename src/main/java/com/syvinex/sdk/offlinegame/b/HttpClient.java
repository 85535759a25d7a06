/*
 * Runs one POST per call on a new thread with 10-second connect and read timeouts, writing the
 * entity as the body. The whole reply body is read into a string and sent to the handler's thread
 * as what 1; any exception, including an HTTP error status that makes getInputStream throw,
 * becomes an empty what -1 message.
 */
package com.syvinex.sdk.offlinegame.b;

import android.os.Handler;

import org.apache.http.HttpEntity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步 HTTP POST: 成功时 handler 收到 what = 1, obj 为 ISO-8859-1 编码的响应内容; 失败时 what = -1
 */
public class HttpClient {

    public static void post(final String url, final HttpEntity entity, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    entity.writeTo(out);
                    out.close();
                    InputStream in = conn.getInputStream();
                    // ISO-8859-1 is a one-to-one byte-to-char mapping, so callers can recover the
                    // exact bytes of a binary reply.
                    String response = new String(in.readAllBytes(), "ISO-8859-1");
                    in.close();
                    handler.obtainMessage(1, response).sendToTarget();
                } catch (Exception e) {
                    handler.sendEmptyMessage(-1);
                }
            }
        }).start();
    }
}
