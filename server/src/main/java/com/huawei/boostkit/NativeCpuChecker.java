package com.huawei.boostkit;

/**
 * Native method of CpuChecker
 */
public class NativeCpuChecker {
    /**
     * Check whether the CPU is supported
     *
     * @return check result
     */
    public native boolean checkCpu();
}
