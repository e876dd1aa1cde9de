/*
 * Loads the cpuchecker native library once when the class is initialized, logging instead of
 * throwing on failure, and answers each support check through a new NativeCpuChecker.
 */
package com.huawei.boostkit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CPU Checker
 */
public class CpuChecker {
    private static final Logger LOG = LoggerFactory.getLogger(NativeCpuChecker.class);

    static {
        try {
            System.loadLibrary("cpuchecker");
        } catch (SecurityException | UnsatisfiedLinkError e) {
            LOG.error("Unable to load libcpuchecker native library: {}", e.getLocalizedMessage());
        }
    }

    public static boolean isCpuSupported() {
        return new NativeCpuChecker().checkCpu();
    }
}
