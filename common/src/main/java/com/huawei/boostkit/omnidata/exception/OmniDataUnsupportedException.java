package com.huawei.boostkit.omnidata.exception;

/**
 * A request names something the server does not support.
 */
public class OmniDataUnsupportedException extends OmniDataException {
    public OmniDataUnsupportedException(String message) {
        super(message);
    }
}
