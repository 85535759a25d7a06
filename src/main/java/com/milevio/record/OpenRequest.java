/*
 * Reports the stored app-open time to the server and deletes the open-time file once any reply is
 * parsed. The file path comes from the session at construction. getBody reads the file, drops its
 * final character, and sends the text as OpenTime next to the session's parameters, sorted and
 * signed like the other record requests. A missing file produces an empty body, and a failed send
 * leaves the file in place so a later upload pass resends it.
 */
package com.milevio.record;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.common.util.RecordUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;

public final class OpenRequest extends Request<String> {
    private File file;
    private RecordSession session;
    private boolean closing;

    public OpenRequest(RecordSession session) {
        super(Method.POST, RecordManager.buildServerUrl("UserOpen.aspx", session), null);
        this.session = session;
        this.file = session.getOpenTimeFile();
        setRetryPolicy(Volley.getDefaultRetryPolicy(10000, 1, 1.0F));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // 服务端返回后，把缓存文件删除
        if (file != null && file.exists()) {
            // Any reply that reaches parsing counts as delivered, so the file is removed and no
            // later warm-up resends it.
            file.delete();
        }
        // 此处不理会返回值，发出去了即可
        return Response.success(null, null);
    }

    @Override
    protected void deliverResponse(String response) {
    }

    @Override
    public byte[] getBody() {
        String builder = "";
        File cache = file;
        if (cache.exists() && cache.isFile()) {
            // 读出存储的 cache，重新拼装

            HashMap<String, String> params = new HashMap<String, String>();
            RecordSession session = this.session;

            session.fillParams(params, closing);

            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                // The whole file is read in one call sized by file.length(). If the read fails,
                // the error is only logged and OpenTime is left out of the params.
                byte[] fileBytes = new byte[(int) file.length()];
                fileInputStream.read(fileBytes);
                fileInputStream.close();

                String openedTime = new String(fileBytes);

                // The last character of the stored text is dropped; stored text of 11 characters
                // sends its first 10.
                params.put("OpenTime", openedTime.substring(0, openedTime.length() - 1));
            } catch (Exception e) {
                if (Log.isLoggable("Gamexun:record", Log.DEBUG)) {
                    Log.d("Gamexun:record", e.getMessage() + "");
                }
            }

            String content;
            StringBuffer sb;
            {
                String[] keys = new String[params.size()];
                sb = new StringBuffer();

                params.keySet().toArray(keys);
                // Sorting gives a fixed key order, so the signed string is the same for the same
                // parameters.
                Arrays.sort(keys);

                for (String k : keys) {
                    sb.append(k).append(EQUALS_SIGN).append(params.get(k)).append(
                            AMPERSAND_SIGN);
                }
                sb.delete(sb.length() - 1, sb.length());
                content = sb.toString();
            }

            // The signature is the hex digest of the content followed by session.signKey, and it
            // is appended as "&Sign=<hex>".
            String sign =
                    RecordUtil.toHex(RecordUtil.digest(content + session.signKey));

            sb = null;

            if (Log.isLoggable("Gamexun:record", Log.DEBUG)) {
                Log.d("Gamexun:record", String.format("post content %s\nsign=%s", content, sign));
            }

            try {
                builder = content + AMPERSAND_SIGN + "Sign=" + sign;
                return builder.getBytes("UTF-8");
            } catch (Exception e) {
                builder = content + AMPERSAND_SIGN + "Sign=" + sign;
                return builder.getBytes();
            }
        }
        // With no open-time file, the request posts an empty body.
        return new byte[0];
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // Because this getter is overridden, code that asks for the policy sees one built from 5 *
        // 1000, 2 and 1.0F, not the one set in the constructor.
        return Volley.getDefaultRetryPolicy(
                5 * 1000, 2,
                1.0F);
    }

    static final char EQUALS_SIGN = '=';
    static final char AMPERSAND_SIGN = '&';

    private void markClosing() {
        this.closing = true;
    }
}
