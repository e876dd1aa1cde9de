/*
 * Opens one remote task for a TaskSource and then serves its result pages and its deletion through
 * one HafDataTransferClient. The constructor reads the transport Properties through TransferConfig
 * and sets the client timeout. It then tries each configured server until one accepts the task,
 * and keeps the returned task id for later getResults, getResultsBlocking and deleteTask calls.
 * Construction either ends with a task id from an accepting server or throws OmniDataException.
 */
package com.huawei.boostkit.omnidata.reader;

import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.LIST_SEPARATOR;
import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.TARGET;
import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.TARGET_LIST;
import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.TASK_TIMEOUT;

import com.google.common.base.Splitter;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.transfer.HafDataTransferClient;
import com.huawei.boostkit.omnidata.transfer.TransferConfig;

import io.hetu.core.transport.execution.buffer.SerializedPage;

import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * reader driver
 */
public class ReaderDriver {
    private static final Logger LOG = LoggerFactory.getLogger(ReaderDriver.class);

    private final HafDataTransferClient transferClient;

    private final TransferConfig config;

    private final TaskSource source;

    private String taskId;

    public ReaderDriver(Properties transProperties, TaskSource source) {
        this.transferClient = new HafDataTransferClient();
        this.config = new TransferConfig(transProperties);
        this.source = Objects.requireNonNull(source, "readerDriverInfo");
        configureTimeout();
        createTask(source);
    }

    private void configureTimeout() {
        Properties properties = config.getProperties();
        // The value must be stored as an Integer object, for example with Properties.put, and not
        // as a string; a missing key makes the unboxing throw NullPointerException.
        int timeout = (Integer) properties.get(TASK_TIMEOUT);
        transferClient.setOmniDataClientTaskTimeout(timeout);
    }

    private void createTask(TaskSource source) {
        Properties properties = config.getProperties();
        String serverList = properties.getProperty(TARGET_LIST);
        if (serverList == null || serverList.isEmpty()) {
            serverList = properties.getProperty(TARGET);
        }
        if (serverList == null || serverList.isEmpty()) {
            throw new OmniDataException("Target server is empty");
        }
        // Entries are trimmed and blank ones dropped, so "a:1, ,b:2" gives two entries; a list
        // such as " , " gives none and falls through to the failure below.
        List<String> targetList = Splitter.on(LIST_SEPARATOR).omitEmptyStrings().trimResults().splitToList(serverList);

        // try each server in turn until a task is created
        String target = null;
        for (String targetService : targetList) {
            try {
                // Only the part before the first colon is kept, so "node1:9000" becomes "node1";
                // the client stays pointed at the last server tried, so after a success all later
                // calls go to that server.
                target = targetService.split(":")[0];
                this.transferClient.setTarget(target);
                this.taskId = transferClient.createTask(source);
                return;
            } catch (OmniDataException e) {
                LOG.warn("Failed to connect the target server {} : {}", target, e.getMessage());
            }
        }
        LOG.error("Failed to create task. Target is {}", serverList);
        throw new OmniDataException("Failed to create task. Target is " + serverList);
    }

    public SerializedPage getResults() {
        return this.transferClient.getResults(taskId);
    }

    /**
     * Issues the same getResults request as the non-blocking method.
     */
    public SerializedPage getResultsBlocking() {
        return this.transferClient.getResults(taskId);
    }

    public void deleteTask() {
        this.transferClient.deleteTask(taskId);
    }

    /**
     * Uses the given id, not the stored taskId.
     */
    public void forceDeleteTask(String taskId) {
        this.transferClient.forceDeleteTask(taskId);
    }
}
