/*
 * Stand-in for the HAF RPC layer, which cannot be had: a checked exception for failed calls.
 */
package com.huawei.haf.api;

/**
 * A remote call failed: the connection, the time-out, or an error answered by the server.
 */
public class HafException extends Exception {
    public HafException(String message) {
        super(message);
    }

    public HafException(String message, Throwable cause) {
        super(message, cause);
    }
}
