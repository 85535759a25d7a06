// Stand-in for the Volley fork that the analytics requests (com.milevio.record) are written for.
package com.android.volley;

public final class NetworkResponse {
    public final byte[] data;

    NetworkResponse(byte[] data) {
        this.data = data;
    }
}
