/*
 * Performs four remote task operations against one target server through HafClient: create, get
 * results, delete and force delete. Each public method builds a fresh HafClient from the current
 * target and timeout, registers the adapters that operation needs, and calls a private helper that
 * invokes a named method of the remote HafDataTransferService. The helpers turn HafException into
 * OmniDataException, and the public methods catch that and rethrow it with a message naming the
 * operation. setTarget and setOmniDataClientTaskTimeout must therefore be called before any
 * operation; an unset timeout is 0.
 */
package com.huawei.boostkit.omnidata.transfer;

import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.serialize.OmniDataPageSerializer;
import com.huawei.boostkit.omnidata.serialize.OmniDataSerializedPage;
import com.huawei.boostkit.omnidata.serialize.PageSerializer;
import com.huawei.boostkit.omnidata.serialize.TaskSourceSerializer;
import com.huawei.haf.api.HafClient;
import com.huawei.haf.api.HafException;

import io.hetu.core.transport.execution.buffer.SerializedPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Haf Data Transfer Client
 */
public class HafDataTransferClient {
    private static final Logger LOG = LoggerFactory.getLogger(HafDataTransferClient.class);

    /**
     * Every operation reads this anew, so changing it redirects all later calls.
     */
    private String target;

    private int omniDataClientTaskTimeout;

    public void setTarget(String target) {
        this.target = target;
    }

    public String createTask(TaskSource source) throws OmniDataException {
        // Registers a serializer for TaskSource, the type passed as the call argument.
        HafClient client = new HafClient(target, omniDataClientTaskTimeout);
        client.registerAdapter(TaskSource.class, new TaskSourceSerializer());
        try {
            String taskId = callCreateTask(client, source);
            LOG.debug("Create a new task {}", taskId);
            return taskId;
        } catch (OmniDataException e) {
            LOG.error("Failed to create the task : {}", e.getMessage());
            throw new OmniDataException(String.format("Failed to create the task : %s", e.getMessage()));
        }
    }

    public void deleteTask(String taskId) throws OmniDataException {
        // Unlike createTask and getResults, this registers no adapter; only the task id is sent.
        HafClient client = new HafClient(target, omniDataClientTaskTimeout);
        try {
            callDeleteTask(client, taskId);
            LOG.debug("Delete a task {}", taskId);
        } catch (OmniDataException e) {
            LOG.error("Failed to delete the task {} : {}", taskId, e.getMessage());
            throw new OmniDataException(String.format("Failed to delete the task %s : %s", taskId, e.getMessage()));
        }
    }

    public void forceDeleteTask(String taskId) throws OmniDataException {
        // Sends the given id unchanged to the remote force-delete method.
        HafClient client = new HafClient(target, omniDataClientTaskTimeout);
        try {
            callForceDeleteTask(client, taskId);
            LOG.debug("Force delete tasks in {}", taskId);
        } catch (OmniDataException e) {
            LOG.error("Failed to delete the task {}", e.getMessage());
            throw new OmniDataException(String.format("Failed to delete the task %s", e.getMessage()));
        }
    }

    public SerializedPage getResults(String taskId) throws OmniDataException {
        HafClient client = new HafClient(target, omniDataClientTaskTimeout);
        // Both page adapters are registered so the reply can come back as a plain SerializedPage
        // or as the OmniDataSerializedPage wrapper that DataReaderImpl unwraps for scan counts.
        client.registerAdapter(SerializedPage.class, new PageSerializer());
        client.registerAdapter(OmniDataSerializedPage.class, new OmniDataPageSerializer());
        try {
            return callGetResults(client, taskId);
        } catch (OmniDataException e) {
            LOG.error("Failed to get results the task {} : {}", taskId, e.getMessage());
            throw new OmniDataException(String.format("Failed to get results the task %s : %s", taskId, e.getMessage()));
        }

    }

    public String getTarget() {
        return target;
    }

    public void setOmniDataClientTaskTimeout(int omniDataClientTaskTimeout) {
        this.omniDataClientTaskTimeout = omniDataClientTaskTimeout;
    }

    public int getOmniDataClientTaskTimeout() {
        return omniDataClientTaskTimeout;
    }

    private String callCreateTask(HafClient client, Object... params) throws OmniDataException {
        try {
            // The remote method is chosen by service class name and generated method name; the
            // reply is cast to String, so a reply of another type throws ClassCastException.
            return (String) client.call("com.huawei.boostkit.omnidata.transfer.HafDataTransferService",
                    "hafGeneratedCreateTask", params);
        } catch (HafException e) {
            // Keeps the HafException message and cause so the public method can log and rewrap
            // them.
            throw new OmniDataException(e.getMessage(), e.getCause());
        }
    }

    private void callDeleteTask(HafClient client, Object... params) throws OmniDataException {
        try {
            client.callVoid("com.huawei.boostkit.omnidata.transfer.HafDataTransferService",
                    "hafGeneratedDeleteTask", params);
        } catch (HafException e) {
            throw new OmniDataException(e.getMessage(), e.getCause());
        }
    }

    private void callForceDeleteTask(HafClient client, Object... params) throws OmniDataException {
        try {
            client.callVoid("com.huawei.boostkit.omnidata.transfer.HafDataTransferService",
                    "hafGeneratedForceDeleteTask", params);
        } catch (HafException e) {
            throw new OmniDataException(e.getMessage(), e.getCause());
        }
    }

    private SerializedPage callGetResults(HafClient client, Object... params) throws OmniDataException {
        try {
            // The cast also admits an OmniDataSerializedPage; DataReaderImpl tells that wrapper
            // apart with instanceof.
            return (SerializedPage) client.call("com.huawei.boostkit.omnidata.transfer.HafDataTransferService",
                    "hafGeneratedGetResults", params);
        } catch (HafException e) {
            throw new OmniDataException(e.getMessage(), e.getCause());
        }
    }
}
