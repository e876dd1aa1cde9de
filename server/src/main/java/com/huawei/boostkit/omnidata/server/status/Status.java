/*
 * Holds an immutable snapshot of this server's hostname, threshold, version, running task count
 * and resource figures. StatusBuilder fills it, and its getters expose the values.
 */
package com.huawei.boostkit.omnidata.server.status;

import java.util.Map;

/**
 * The status this server writes to its ZooKeeper znode as JSON.
 */
public class Status {
    private final String hostname;

    private final int pushdownThreshold;

    private final String version;

    private final int runningTaskCount;

    /**
     * Kept by reference, not copied, so changes the caller later makes to the map also show here.
     */
    private final Map<String, Object> resourceInfo;

    /**
     * Package-private, so code outside this package gets a Status through StatusBuilder.
     */
    Status(String hostname, int pushdownThreshold, String version, int runningTaskCount,
           Map<String, Object> resourceInfo) {
        this.hostname = hostname;
        this.pushdownThreshold = pushdownThreshold;
        this.version = version;
        this.runningTaskCount = runningTaskCount;
        this.resourceInfo = resourceInfo;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPushdownThreshold() {
        return pushdownThreshold;
    }

    public String getVersion() {
        return version;
    }

    public int getRunningTaskCount() {
        return runningTaskCount;
    }

    public Map<String, Object> getResourceInfo() {
        return resourceInfo;
    }
}
