package com.huawei.boostkit.omnidata.server;

/**
 * Distinguishes a read operation from a write operation.
 */
public enum OmniDataType {
    /**
     * read
     */
    READ,
    /**
     * write
     */
    WRITE
}
