// Stand-in for the Volley fork that the analytics requests (com.milevio.record) are written for.
package com.android.volley;

public final class RetryPolicy {
    final int timeoutMs;
    final int maxRetries;
    final float backoffMultiplier;

    public RetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }
}
