package com.huawei.boostkit.omnidata.exception;

/**
 * Failure of an OmniData operation, on the client or on the server.
 */
public class OmniDataException extends RuntimeException {
    public OmniDataException(String message) {
        super(message);
    }

    public OmniDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
