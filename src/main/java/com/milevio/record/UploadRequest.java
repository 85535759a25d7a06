/*
 * Re-sends one cached record file and deletes the file once any reply is parsed. The file holds
 * Base64 segments separated by '+', each encrypted on its own, and readCachedPayload decrypts them
 * with the session key and IV and joins the records. getBody wraps that text as the Data parameter
 * next to the session's parameters, then sorts, joins and signs them like the other record
 * requests. A failed send keeps the file for the next upload pass.
 */
package com.milevio.record;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.common.util.RecordUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public final class UploadRequest extends Request<String> {
    private File file;
    private RecordSession session;

    public UploadRequest(String url, File file, RecordSession session) {
        super(Method.POST, url, null);
        this.session = session;
        this.file = file;
        setRetryPolicy(Volley.getDefaultRetryPolicy(10 * 1000, 1, 1.0F));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // 服务端返回后，把缓存文件删除
        if (file != null && file.exists()) {
            // Any reply that reaches parsing counts as delivered, so the file is removed and not
            // resent.
            file.delete();
        }
        // 此处不理会返回值，发出去了即可
        return Response.success(null, null);
    }

    @Override
    protected void deliverResponse(String response) {
        // 此处不理会返回值，发出去即可
    }

    /**
     * Streams the file in 7168-byte reads. The bytes of the current segment collect in payload
     * until a '+' ends it; the segment is then decoded, decrypted and trimmed, and a non-empty
     * result is appended. Segments may span reads. Any failure is printed and null is returned.
     */
    private String readCachedPayload() {
        String result = null;
        BufferedInputStream in = null;
        try {
            final StringBuilder sb = new StringBuilder();
            in = new BufferedInputStream(new FileInputStream(file));
            final byte[] buffer = new byte[1024 * 7];
            int readCount;
            int idx;
            int start = 0;

            // Holds one segment, with a capacity of three read buffers, 21504 bytes.
            ByteBuffer payload = ByteBuffer.allocate(3 * 1024 * 7);

            byte[] key = session.getKey();
            byte[] iv = session.getIv();

            byte[] decodedBlock;

            while ((readCount = in.read(buffer)) > 0) {
                idx = 0;
                // start is reset on every read because offsets refer to the fresh buffer; the tail
                // of the previous read is already in payload.
                start = 0;
                // 以 '+' 分隔的每一段都是单独加密的 Base64 数据
                while (idx < readCount) {
                    // URL-safe Base64 uses '-' and '_' in place of '+', so a '+' can only be a
                    // separator.
                    if (buffer[idx] == '+') {
                        payload.put(buffer, start, idx - start);
                        decodedBlock = RecordUtil.decrypt(
                                Base64.decode(payload.array(), 0, payload.position(), Base64.URL_SAFE), key, iv);
                        String record = new String(decodedBlock).trim();
                        if (!TextUtils.isEmpty(record)) {
                            sb.append(record);
                        }
                        // rewind sets the position to zero without clearing the array, so the next
                        // segment overwrites from the start.
                        payload.rewind();
                        start = idx + 1;
                    }
                    idx++;
                }

                // A segment not ended by '+' in this read is kept, so the next read completes it.
                if (idx > start) {
                    payload.put(buffer, start, idx - start);
                }

            }

            // The last segment needs no trailing '+', so whatever is left after the final read is
            // decoded here.
            if (payload.position() != 0) {
                decodedBlock = RecordUtil.decrypt(Base64.decode(payload.array(),
                        0, payload.position(), Base64.URL_SAFE), key, iv);
                String record = new String(decodedBlock).trim();
                if (!TextUtils.isEmpty(record)) {
                    sb.append(record);
                }
            }

            // 在此处去掉最后的逗号比较好
            int length = sb.length();
            // One trailing comma is dropped; for example, decrypted records "r1," and "r2," join
            // to "r1,r2," and become "r1,r2".
            if (sb.charAt(length - 1) == ',') {
                sb.delete(length - 1, length);
            }

            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        return result;
    }

    @Override
    public byte[] getBody() {
        String builder = "";
        File cache = file;
        if (cache.exists() && cache.isFile()) {
            // 读出存储的 cache，重新拼装

            HashMap<String, String> params = new HashMap<String, String>();
            RecordSession session = this.session;

            // Cached uploads always pass false, so fillParams is asked for non-closing params.
            session.fillParams(params, false);

            try {
                // The records become a JSON array, so "r1,r2" is sent as "[r1,r2]".
                params.put("Data", String.format("[%s]", readCachedPayload()));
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
                Arrays.sort(keys);

                for (String k : keys) {
                    sb.append(k).append(EQUALS_SIGN).append(params.get(k)).append(
                            AMPERSAND_SIGN);
                }
                sb.delete(sb.length() - 1, sb.length());
                content = sb.toString();
            }

            // The signature is the hex digest of the sorted content followed by session.signKey,
            // sent as "&Sign=<hex>".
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
        // A missing file gives an empty body.
        return "".getBytes();
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        // Because this getter is overridden, code that reads the policy gets one built from 5 *
        // 1000, 2 and 1.0F instead of the constructor's.
        return Volley.getDefaultRetryPolicy(5 * 1000, 2, 1.0F);
    }

    static final char EQUALS_SIGN = '=';
    static final char AMPERSAND_SIGN = '&';
}
