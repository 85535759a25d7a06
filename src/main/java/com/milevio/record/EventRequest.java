/*
 * Sends one POST carrying either event records or a first-open report, signs the form body, and
 * reads a user id back from the reply. The constructor stores the payload and session and
 * registers the request as its own error listener. getBody asks the session for base parameters,
 * adds Data or OpenTime depending on the closing flag, then sorts, joins and signs them.
 * markClosing must be called before the request is dispatched, because getBody and onErrorResponse
 * both read the flag. A successful reply may set the session's user id, and a failed non-closing
 * send is handed back to the session cache.
 */
package com.milevio.record;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.Volley;
import com.common.util.RecordUtil;

import java.util.Arrays;
import java.util.HashMap;

public final class EventRequest extends Request<String> implements Response.ErrorListener {
    private String payload;
    private RecordSession session;
    private boolean closing;

    public EventRequest(String url, String payload, RecordSession session) {
        super(Method.POST, url, null);
        // Caching is off, so every POST reaches the server instead of being answered from a stored
        // response.
        setShouldCache(false);
        setErrorListener(this);
        this.payload = payload;
        this.session = session;
        // Every send uses a retry policy built from 10 * 1000, 1 and 1.0F.
        setRetryPolicy(Volley.getDefaultRetryPolicy(10 * 1000, 1, 1.0F));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String responseData = null;
        byte[] data = response.data;
        if (data != null) {
            try {
                responseData = new String(data);
                if (Log.isLoggable("Gamexun:record", Log.DEBUG)) {
                    Log.d("Gamexun:record", "response data " + responseData);
                }
                // 服务端返回 UserId 时更新到会话中
                if (responseData.contains("&")) {
                    String[] strings = responseData.split("&");
                    for (String pair : strings) {
                        if (pair.contains("UserId")) {
                            String userId = pair.split("=")[1];
                            session.setUserId(userId);
                            break;
                        }
                    }
                }

            } catch (Exception e) {

            }
        }
        // The decoded text is returned whether or not a user id was found, and deliverResponse
        // below ignores it.
        return Response.success(responseData, null);
    }

    @Override
    protected void deliverResponse(String response) {
    }

    @Override
    public byte[] getBody() {
        String builder = "";
        HashMap<String, String> params = new HashMap<String, String>();
        RecordSession session = this.session;

        session.fillParams(params, closing);

        // In closing mode the payload is the open time, and it is only added when fillParams did
        // not already supply OpenTime. Otherwise the payload is wrapped in brackets as a JSON
        // array, so "a,b" becomes "[a,b]".
        if (closing) {
            if (!params.containsKey("OpenTime")) {
                params.put("OpenTime", this.payload);
            }
        } else {
            params.put("Data", String.format("[%s]", this.payload));
        }

        String content;
        StringBuffer sb;
        {
            String[] keys = new String[params.size()];
            sb = new StringBuffer();

            params.keySet().toArray(keys);
            // HashMap order is not stable, so the keys are sorted before joining. For example,
            // {B=2, A=1} always yields "A=1&B=2" once the trailing '&' is cut, so the signed
            // string is the same each time.
            Arrays.sort(keys);

            for (String k : keys) {
                sb.append(k).append(EQUALS_SIGN).append(params.get(k)).append(AMPERSAND_SIGN);
            }
            sb.delete(sb.length() - 1, sb.length());
            content = sb.toString();
        }

        // The sign is the hex of RecordUtil.digest over the joined content followed by
        // session.signKey, and the body ends with "&Sign=" plus that hex.
        String sign = AMPERSAND_SIGN + "Sign=" + RecordUtil.toHex(RecordUtil.digest(content + session.signKey));
        sb = null;
        if (Log.isLoggable("Gamexun:record", Log.DEBUG)) {
            Log.d("Gamexun:record", String.format("post content %s \n sign %s", content, sign));
        }

        try {
            builder = content + sign;
            // UTF-8 is tried first; if it throws, the platform charset is used instead.
            return builder.getBytes("UTF-8");
        } catch (Exception e) {
            builder = content + sign;
            return builder.getBytes();
        }
    }

    static final char EQUALS_SIGN = '=';
    static final char AMPERSAND_SIGN = '&';

    public final void markClosing() {
        this.closing = true;
    }

    @Override
    public void onErrorResponse(VolleyError error, int id) {
        if (Log.isLoggable("Gamexun:record", Log.DEBUG)) {
            Log.d("Gamexun:record", "onErrorResponse");
        }
        // 出错的数据投递到文件中，以便下次重试
        RecordSession session = this.session;
        if (session != null) {
            String payload = this.payload;
            // Closing requests carry first-open data rather than event records, so only event
            // payloads are put back in the cache for a later retry.
            if (!closing) {
                session.cache(payload);
            }
        }
    }
}
