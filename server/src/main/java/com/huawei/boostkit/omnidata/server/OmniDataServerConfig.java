/*
 * Holds the server's settings, each bound by an airlift @Config setter from a property key and
 * otherwise keeping the default set in its field initializer. Most setters store the value as
 * given. The task queue size is raised to a floor, and the storage time zone string is parsed into
 * a DateTimeZone. The local HDFS address is accepted only when isValidIp passes it, after which
 * its Optional becomes present.
 */
package com.huawei.boostkit.omnidata.server;

import com.huawei.boostkit.omnidata.transfer.DataTransferType;

import io.airlift.configuration.Config;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.TimeZone;

import javax.validation.constraints.NotNull;

import org.joda.time.DateTimeZone;

/**
 * omni data server config
 */
public class OmniDataServerConfig {
    /**
     * Floor for the task queue size, and also the per-processor multiplier for its default.
     */
    private static final int MIN_QUEUE_SIZE = 4;

    private int expressionCacheSize = 8192;

    private String omniDataVersion = getClass().getPackage().getImplementationVersion();

    private DataTransferType transType = DataTransferType.HAF;

    private boolean resourceTrace;

    private int resourceTraceInterval = 5000;

    private long taskTimeoutPeriod = 120000L;

    private long taskLogPeriod = 120000L;

    private boolean compressionEnabled;

    /**
     * Defaults to four per available processor, e.g. 8 processors give 32.
     */
    private int maxTaskQueueSize = Runtime.getRuntime().availableProcessors() * MIN_QUEUE_SIZE;

    /**
     * Defaults to the JVM's default time zone, converted through its ID.
     */
    private DateTimeZone storageTimeZone = DateTimeZone.forID(TimeZone.getDefault().getID());

    /**
     * Stays empty unless local.hdfs.address is configured.
     */
    private Optional<String> localHdfsAddress = Optional.empty();

    private boolean omniOperatorCombineEnabled;

    private boolean omniOperatorCombineEnforce;

    private boolean omniOperatorCombineOverflowEnabled;

    public DataTransferType getTransType() {
        return transType;
    }

    @Config("trans.type")
    public void setTransType(DataTransferType dataTransferType) {
        this.transType = dataTransferType;
    }

    public int getExpressionCacheSize() {
        return expressionCacheSize;
    }

    @Config("compile.expression-cache-size")
    public void setExpressionCacheSize(int expressionCacheSize) {
        this.expressionCacheSize = expressionCacheSize;
    }

    @NotNull(message = "omnidata.version must be provided when it cannot be automatically determined")
    public String getOmniDataVersion() {
        return omniDataVersion;
    }

    @Config("omnidata.version")
    public void setOmniDataVersion(String omniDataVersion) {
        this.omniDataVersion = omniDataVersion;
    }

    public boolean isResourceTrace() {
        return resourceTrace;
    }

    @Config("resource.trace.enabled")
    public void setResourceTrace(boolean resourceTrace) {
        this.resourceTrace = resourceTrace;
    }

    public int getResourceTraceInterval() {
        return resourceTraceInterval;
    }

    @Config("resource.trace.interval")
    public void setResourceTraceInterval(int resourceTraceInterval) {
        this.resourceTraceInterval = resourceTraceInterval;
    }

    @Config("max.task.queue.size")
    public void setMaxTaskQueueSize(int maxTaskQueueSize) {
        // Values below the floor are raised to it: 2 becomes 4, while 10 stays 10.
        this.maxTaskQueueSize = Math.max(maxTaskQueueSize, MIN_QUEUE_SIZE);
    }

    public int getMaxTaskQueueSize() {
        return maxTaskQueueSize;
    }

    @Config("compression.enabled")
    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    @Config("storage.timezone")
    public void setStorageTimeZone(String storageTimeZone) {
        // DateTimeZone.forID rejects an unknown ID with IllegalArgumentException, so a bad
        // storage.timezone value fails in this setter.
        this.storageTimeZone = DateTimeZone.forID(storageTimeZone);
    }

    public DateTimeZone getStorageTimeZone() {
        return storageTimeZone;
    }

    public long getTaskTimeoutPeriod() {
        return taskTimeoutPeriod;
    }

    @Config("task.timeout.period")
    public void setTaskTimeoutPeriod(long taskTimeoutPeriod) {
        this.taskTimeoutPeriod = taskTimeoutPeriod;
    }

    public long getTaskLogPeriod() {
        return taskLogPeriod;
    }

    @Config("task.log.period")
    public void setTaskLogPeriod(long taskLogPeriod) {
        this.taskLogPeriod = taskLogPeriod;
    }

    @Config("local.hdfs.address")
    public void setLocalHdfsAddress(String ipAddress) {
        // Rejects any string that isValidIp does not accept, leaving the previous value in place.
        if (!isValidIp(ipAddress)) {
            throw new IllegalArgumentException("Ip address format is not right");
        }
        this.localHdfsAddress = Optional.of(ipAddress);
    }

    public Optional<String> getLocalHdfsAddress() {
        return localHdfsAddress;
    }

    public boolean isOmniOperatorCombineEnabled() {
        return omniOperatorCombineEnabled;
    }

    @Config("operator.combine.enabled")
    public void setOmniOperatorCombineEnabled(boolean omniOperatorCombineEnabled) {
        this.omniOperatorCombineEnabled = omniOperatorCombineEnabled;
    }

    public boolean isOmniOperatorCombineEnforce() {
        return omniOperatorCombineEnforce;
    }

    @Config("operator.combine.enforce")
    public void setOmniOperatorCombineEnforce(boolean omniOperatorCombineEnforce) {
        this.omniOperatorCombineEnforce = omniOperatorCombineEnforce;
    }

    public boolean isOmniOperatorCombineOverflowEnabled() {
        return omniOperatorCombineOverflowEnabled;
    }

    @Config("operator.combine.overflow.enabled")
    public void setOmniOperatorCombineOverflowEnabled(boolean omniOperatorCombineOverflowEnabled) {
        this.omniOperatorCombineOverflowEnabled = omniOperatorCombineOverflowEnabled;
    }

    public static boolean isValidIp(String ipString) {
        try {
            return Inet4Address.getByName(ipString).getHostAddress().equals(ipString);
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
