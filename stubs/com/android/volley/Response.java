// Stand-in for the Volley fork that the analytics requests (com.milevio.record) are written for.
package com.android.volley;

import com.android.volley.error.VolleyError;

public final class Response<T> {
    public interface ErrorListener {
        /** id: the last HTTP status, 0 when no answer came. */
        void onErrorResponse(VolleyError error, int id);
    }

    final T result;

    private Response(T result) {
        this.result = result;
    }

    /**
     * The cache entry is dropped, whereas Volley keeps it on the response for its cache.
     */
    public static <T> Response<T> success(T result, Object cacheEntry) {
        return new Response<T>(result);
    }
}
