// Stand-in for the Volley fork that the analytics requests (com.milevio.record) are written for.
package com.android.volley.error;

public class VolleyError extends Exception {
    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
