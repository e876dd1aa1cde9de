/*
 * Enumerates the data transfer kinds GRPC, NDP, LOCAL, HAF and UNKNOWN.
 */
package com.huawei.boostkit.omnidata.transfer;

public enum DataTransferType {
    GRPC,
    NDP,
    LOCAL,
    HAF,
    UNKNOWN
}
