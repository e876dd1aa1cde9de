/*
 * Builds a Status fluently. newBuilder returns a new builder, each setter stores one value and
 * returns the same builder for chaining, and build passes the current values to Status's
 * constructor. Fields never set stay null or zero. build can be called more than once, and each
 * call gives a new Status that shares the same resourceInfo map.
 */
package com.huawei.boostkit.omnidata.server.status;

import java.util.Map;

/**
 * Builds a {@link Status}.
 */
public class StatusBuilder {
    private String hostname;

    private int pushdownThreshold;

    private String version;

    private int runningTaskCount;

    private Map<String, Object> resourceInfo;

    /**
     * Private, so builders come only from newBuilder.
     */
    private StatusBuilder() {
    }

    public static StatusBuilder newBuilder() {
        return new StatusBuilder();
    }

    public StatusBuilder hostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public StatusBuilder pushdownThreshold(int pushdownThreshold) {
        this.pushdownThreshold = pushdownThreshold;
        return this;
    }

    public StatusBuilder version(String version) {
        this.version = version;
        return this;
    }

    public StatusBuilder runningTaskCount(int runningTaskCount) {
        this.runningTaskCount = runningTaskCount;
        return this;
    }

    /**
     * The map is held and later passed on by reference.
     */
    public StatusBuilder resourceInfo(Map<String, Object> resourceInfo) {
        this.resourceInfo = resourceInfo;
        return this;
    }

    /**
     * Reads the fields as they are now, so setters called after build do not change a Status
     * already returned.
     */
    public Status build() {
        return new Status(hostname, pushdownThreshold, version, runningTaskCount, resourceInfo);
    }
}
