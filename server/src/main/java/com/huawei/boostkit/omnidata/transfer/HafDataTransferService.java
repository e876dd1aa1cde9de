/*
 * Exposes task lifecycle operations on the shared TaskManager: creating a task from a TaskSource,
 * deleting one task or a group, and fetching the next result page. The static typed methods do the
 * work. The hafGenerated methods are byte-array entry points: each decodes its argument with a
 * fresh HAF Codec, calls the typed method, and encodes a reply. That reply's first object is a
 * boolean error flag, followed by either the result or the exception text. The instance methods
 * for tests reach the same TaskManager, and target is instance state used only through its
 * accessors.
 */
package com.huawei.boostkit.omnidata.transfer;

import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.serialize.HafDataTransferServiceSerializer;
import com.huawei.boostkit.omnidata.serialize.OmniDataPageSerializer;
import com.huawei.boostkit.omnidata.serialize.OmniDataSerializedPage;
import com.huawei.boostkit.omnidata.serialize.PageSerializer;
import com.huawei.boostkit.omnidata.serialize.TaskSourceSerializer;
import com.huawei.boostkit.omnidata.server.task.PageProducer;
import com.huawei.boostkit.omnidata.server.task.TaskManager;
import com.huawei.haf.api.HafUtils;
import com.huawei.haf.api.codec.Codec;
import com.huawei.haf.api.codec.CodecFactory;
import com.huawei.haf.api.codec.ObjectInput;
import com.huawei.haf.api.codec.ObjectOutput;

import io.hetu.core.transport.execution.buffer.SerializedPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HafDataTransferService {
    private static final Logger LOG =
            LoggerFactory.getLogger(HafDataTransferService.class);
    private String target;

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Throws OmniDataException when TaskManager reports its task limit reached; otherwise returns
     * the id TaskManager assigns.
     */
    public static String createTask(TaskSource taskSource) throws OmniDataException {
        TaskManager taskManager = TaskManager.getInstance();
        if (taskManager.isTaskLimitReached()) {
            LOG.error("Create task failed, operator offload queue is full");
            throw new OmniDataException("Operator offload queue is full.");
        } else {
            String taskId = taskManager.createTask(taskSource);
            LOG.debug("Create a new task {}", taskId);
            return taskId;
        }
    }

    public static void deleteTask(String taskId) throws OmniDataException {
        TaskManager taskManager = TaskManager.getInstance();
        taskManager.deleteTask(taskId);
        LOG.debug("Delete a task {}", taskId);
    }

    /**
     * Unlike deleteTask, hands the id to TaskManager.deleteTasksInGroup.
     */
    public static void forceDeleteTask(String taskId) throws OmniDataException {
        TaskManager taskManager = TaskManager.getInstance();
        taskManager.deleteTasksInGroup(taskId);
        LOG.debug("force delete tasks in {}", taskId);
    }

    /**
     * Returns only the next page from the task's PageProducer, not the whole result.
     */
    public static SerializedPage getResults(String taskId) throws OmniDataException {
        return fetchResults(taskId);
    }

    /**
     * An unknown id is an error rather than an empty result. taskStarted and taskFinished bracket
     * every fetch, and taskFinished sits in finally so the two calls stay paired even when
     * getNextPage throws.
     */
    private static SerializedPage fetchResults(String taskId) {
        TaskManager taskManager = TaskManager.getInstance();
        PageProducer current = taskManager.getPageProducer(taskId).orElse(null);
        if (current == null) {
            throw new OmniDataException("Task id does not exist!");
        } else {
            taskManager.taskStarted();
            // Logged as 1 when a page is returned and 0 when getNextPage fails, because the
            // increment comes after the fetch.
            int pageSent = 0;
            try {
                SerializedPage page = current.getNextPage();
                pageSent++;
                return page;
            } catch (Exception exception) {
                LOG.error("Task {} is terminated unexpectedly, cause:{}, call trace:", taskId,
                        exception.getMessage(), exception);
                throw new OmniDataException("Task " + taskId + " is terminated unexpectedly", exception);
            } finally {
                taskManager.taskFinished();
                LOG.debug("Finished sending pages for {} count: {}", taskId, pageSent);
            }
        }
    }

    /**
     * Unlike createTask, skips the task limit check.
     */
    public String createTaskForTest(TaskSource taskSource) throws OmniDataException {
        TaskManager taskManager = TaskManager.getInstance();
        return taskManager.createTask(taskSource);
    }

    public void deleteTaskForTest(String taskId) {
        TaskManager taskManager = TaskManager.getInstance();
        taskManager.deleteTask(taskId);
    }

    public SerializedPage getResultsForTest(String taskId) {
        return fetchResults(taskId);
    }

    public String getTarget() {
        return target;
    }

    /**
     * A new Codec is built on each call with its own adapters, so each entry point registers what
     * it needs, here the TaskSource adapter for reading the argument. On success the reply is
     * false, then the task id. Any exception, including a full task queue, gives true followed by
     * the text from HafUtils.printException, so the caller gets an error reply instead of a thrown
     * exception.
     */
    public static byte[] hafGeneratedCreateTask(byte[] bytes) throws OmniDataException {
        final Codec codec = CodecFactory.createCodec();

        try {
            codec.registerAdapter(TaskSource.class, new TaskSourceSerializer());
            codec.registerAdapter(HafDataTransferService.class, new HafDataTransferServiceSerializer());

            ObjectInput objectInput = codec.getObjectInput(bytes);
            String ret = createTask((TaskSource) objectInput.readObject());
            ObjectOutput objectOutput = codec.getObjectOutput();

            objectOutput.writeObject(false);
            objectOutput.writeObject(ret);

            return objectOutput.flushToBytes();
        } catch (Exception e) {
            ObjectOutput objectOutput = codec.getObjectOutput();
            objectOutput.writeObject(true);
            objectOutput.writeObject(HafUtils.printException(e));
            return objectOutput.flushToBytes();
        }
    }

    /**
     * Reads a String task id and replies with false alone on success, or true plus the exception
     * text.
     */
    public static byte[] hafGeneratedDeleteTask(byte[] bytes) throws OmniDataException {
        final Codec codec = CodecFactory.createCodec();

        try {
            codec.registerAdapter(HafDataTransferService.class, new HafDataTransferServiceSerializer());
            ObjectInput objectInput = codec.getObjectInput(bytes);

            deleteTask((String) objectInput.readObject());
            ObjectOutput objectOutput = codec.getObjectOutput();

            objectOutput.writeObject(false);
            return objectOutput.flushToBytes();
        } catch (Exception e) {
            ObjectOutput objectOutput = codec.getObjectOutput();

            objectOutput.writeObject(true);
            objectOutput.writeObject(HafUtils.printException(e));
            return objectOutput.flushToBytes();
        }
    }

    /**
     * Same reply shape as hafGeneratedDeleteTask, but calls forceDeleteTask.
     */
    public static byte[] hafGeneratedForceDeleteTask(byte[] bytes) throws OmniDataException {
        final Codec codec = CodecFactory.createCodec();

        try {
            codec.registerAdapter(HafDataTransferService.class, new HafDataTransferServiceSerializer());
            ObjectInput objectInput = codec.getObjectInput(bytes);

            forceDeleteTask((String) objectInput.readObject());
            ObjectOutput objectOutput = codec.getObjectOutput();

            objectOutput.writeObject(false);
            return objectOutput.flushToBytes();
        } catch (Exception e) {
            ObjectOutput objectOutput = codec.getObjectOutput();

            objectOutput.writeObject(true);
            objectOutput.writeObject(HafUtils.printException(e));
            return objectOutput.flushToBytes();
        }
    }

    /**
     * The page adapters are needed to write the page into the reply; the argument read is a String
     * task id. An unknown id or a failed fetch comes back as true plus the exception text.
     */
    public static byte[] hafGeneratedGetResults(byte[] bytes) throws OmniDataException {
        final Codec codec = CodecFactory.createCodec();

        try {
            codec.registerAdapter(SerializedPage.class, new PageSerializer());
            codec.registerAdapter(OmniDataSerializedPage.class, new OmniDataPageSerializer());
            codec.registerAdapter(HafDataTransferService.class, new HafDataTransferServiceSerializer());
            ObjectInput objectInput = codec.getObjectInput(bytes);

            SerializedPage serializedPage = getResults((String) objectInput.readObject());
            ObjectOutput objectOutput = codec.getObjectOutput();

            objectOutput.writeObject(false);
            objectOutput.writeObject(serializedPage);
            return objectOutput.flushToBytes();
        } catch (Exception e) {
            ObjectOutput objectOutput = codec.getObjectOutput();

            objectOutput.writeObject(true);
            objectOutput.writeObject(HafUtils.printException(e));
            return objectOutput.flushToBytes();
        }
    }
}
