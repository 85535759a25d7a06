// Stand-in for the Volley fork that the analytics requests (com.milevio.record) are written for.
package com.android.volley;

public abstract class Request<T> {
    public interface Method {
        int POST = 1;
    }

    final String url;
    Response.ErrorListener errorListener;
    private RetryPolicy retryPolicy = new RetryPolicy(2500, 1, 1.0F);

    /** Only POST is used: the method is not kept. */
    public Request(int method, String url, Response.ErrorListener listener) {
        this.url = url;
        this.errorListener = listener;
    }

    /** Nothing is cached by the stand-in. */
    public void setShouldCache(boolean shouldCache) {
    }

    public void setErrorListener(Response.ErrorListener listener) {
        errorListener = listener;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response);

    public byte[] getBody() {
        return null;
    }
}
