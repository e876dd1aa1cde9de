/*
 * Stand-in for the HAF RPC layer, which cannot be had.
 */
package com.huawei.haf.api;

/**
 * Helpers shared by generated service methods.
 */
public final class HafUtils {
    private HafUtils() {
    }

    /**
     * The text an error reply carries: the message, or the exception itself when it has none.
     */
    public static String printException(Throwable throwable) {
        return throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
    }
}
