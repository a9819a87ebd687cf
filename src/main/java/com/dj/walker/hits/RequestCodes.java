/*
 * Hands out request codes from one atomic counter, so callers on any thread get distinct values.
 */
package com.dj.walker.hits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the running app, so that no two PendingIntents
 * made with them are taken for the same one.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * @return a request code not returned before in this process
     */
    public static int nextCode() {
        // The counter starts at 0, so the first code is 1; the codes start over when the process
        // restarts.
        return lastCode.incrementAndGet();
    }
}
