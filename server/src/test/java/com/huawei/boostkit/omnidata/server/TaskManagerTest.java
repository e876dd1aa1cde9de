/*
 * Drives task creation, time-out, group deletion and unknown-id errors through the RPC client
 * against one in-process server. The server is started with a task queue size of 1, a task
 * time-out period of 200 and a log period of 20. Every task scans a one-million-row file with a
 * filter that no row passes, so it stays busy long enough to be counted, timed out or deleted. The
 * server and TaskManager.getInstance() are shared by all tests, so each test closes what it opens
 * to keep the task count right for the others.
 */
package com.huawei.boostkit.omnidata.server;

import static io.prestosql.spi.type.BigintType.BIGINT;
import static io.prestosql.spi.type.BooleanType.BOOLEAN;
import static io.prestosql.sql.analyzer.TypeSignatureProvider.fromTypes;
import static io.prestosql.sql.relational.Expressions.call;
import static io.prestosql.sql.relational.Expressions.constant;
import static io.prestosql.sql.relational.Expressions.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.reader.DataReader;
import com.huawei.boostkit.omnidata.reader.DataReaderFactory;
import com.huawei.boostkit.omnidata.reader.impl.DataReaderImpl;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.task.TaskManager;
import com.huawei.boostkit.omnidata.transfer.HafDataTransferClient;

import io.prestosql.spi.Page;
import io.prestosql.spi.function.OperatorType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Task limits, time-outs and deletion over the RPC layer, with short periods.
 */
public class TaskManagerTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static String path;

    @BeforeClass
    public static void startServer() throws Exception {
        InProcessServer.start("max.task.queue.size=1", "task.timeout.period=200", "task.log.period=20");
        // Writes v = 0 to 999999 in a required column, so v < 0 matches nothing.
        path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "long.parquet"),
                "message t { required int64 v; }", 1_000_000, (i, row) -> row.append("v", (long) i));
    }

    /**
     * A task whose first page comes only after a scan of the whole file: no row is negative.
     */
    private static TaskSource task(String groupId) {
        // The projection is v itself, giving one BIGINT output column.
        Predicate predicate = new Predicate(ImmutableList.of(BIGINT), ImmutableList.of(new Column(0, "v", BIGINT, false, null)),
                Optional.of(call(OperatorType.LESS_THAN.name(), ServerContext.getMetadata().getFunctionAndTypeManager()
                        .resolveOperatorFunctionHandle(OperatorType.LESS_THAN, fromTypes(BIGINT, BIGINT)), BOOLEAN,
                        field(0, BIGINT), constant(0L, BIGINT))),
                ImmutableList.of(field(0, BIGINT)), Optional.empty(), OptionalLong.empty());
        return new TaskSource(new HdfsParquetDataSource(path, 0, Long.MAX_VALUE, false), predicate, 1 << 20, groupId);
    }

    /**
     * Creating the reader creates the task on the server.
     */
    private static DataReader<Page> open(String groupId) {
        return DataReaderFactory.create(InProcessServer.clientProperties(), task(groupId),
                InProcessServer.pageDeserializer());
    }

    /**
     * Builds a raw RPC client for localhost, so that errors surface as thrown OmniDataException
     * messages rather than through a reader.
     */
    private static HafDataTransferClient client() {
        HafDataTransferClient client = new HafDataTransferClient();
        client.setTarget("localhost");
        client.setOmniDataClientTaskTimeout(5);
        return client;
    }

    /**
     * Returns the message of an OmniDataException thrown by the call. Any other exception
     * propagates, and a call that does not throw at all fails the test.
     */
    private static String failure(Runnable call) {
        try {
            call.run();
        } catch (OmniDataException e) {
            return e.getMessage();
        }
        throw new AssertionError("no error");
    }

    @Test
    public void queueIsLimitedToFourTasks() throws Exception {
        // The readers are kept so that the finally block closes each one and frees its task for
        // later tests.
        List<DataReader<Page>> readers = new ArrayList<>();
        try {
            // Four tasks are opened and accepted before the fifth creation is attempted.
            for (int i = 0; i < 4; i++) {
                readers.add(open("queue"));
            }
            // The fifth task is sent through the raw client, so the queue-full error is checked
            // word for word.
            String message = failure(() -> client().createTask(task("queue")));
            assertEquals("Failed to create the task : Operator offload queue is full.", message);
        } finally {
            for (DataReader<Page> reader : readers) {
                reader.close();
            }
        }
    }

    @Test
    public void taskPastItsTimeoutIsInterruptedAndCounted() throws Exception {
        // The task starts scanning at once, and its scan takes long enough to outlive the sleep.
        DataReader<Page> reader = open("slow");
        // Sleeps 300 ms, past the task.timeout.period of 200 set at server start.
        Thread.sleep(300);
        String message = failure(() -> {
            try {
                reader.getNextPage();
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped. An
                // OmniDataException passes through unchanged, so failure can read its message.
                throw e instanceof OmniDataException ? (OmniDataException) e : new IllegalStateException(e);
            }
        });
        assertTrue(message, message.contains("is terminated unexpectedly"));
        reader.close();
        // TaskManager.toString() reports a timeout counter, and after this test it must read
        // exactly 1.
        assertTrue(TaskManager.getInstance().toString(), TaskManager.getInstance().toString().contains("timeout 1,"));
    }

    @Test
    public void forceDeleteRemovesOneGroup() throws Exception {
        // Two tasks go in group "one" and one task in group "two". The second group-one reader is
        // not kept, because the group delete must close it.
        DataReader<Page> first = open("one");
        open("one");
        DataReader<Page> other = open("two");
        ((DataReaderImpl<Page>) first).forceClose("one");
        // Deleting group "one" removes both of its tasks, which leaves only the group-two task.
        assertEquals(1, TaskManager.getInstance().getTaskCount());
        other.close();
        assertEquals(0, TaskManager.getInstance().getTaskCount());
    }

    /**
     * The thread that last fetched the task lives on: here it is the deleting thread itself.
     */
    @Test(timeout = 10000)
    public void forceDeleteReturnsWhileTheFetchingThreadLives() {
        // Creates the task and fetches its page producer on this test thread, so this thread is
        // the last fetching thread.
        TaskManager taskManager = TaskManager.getInstance();
        taskManager.getPageProducer(taskManager.createTask(task("alive")));
        taskManager.deleteTasksInGroup("alive");
        // Thread.interrupted() also clears the flag. A false result shows that the group delete
        // did not interrupt the deleting thread, and the 10 s timeout catches a hang.
        assertFalse(Thread.interrupted());
        assertEquals(0, taskManager.getTaskCount());
    }

    @Test
    public void unknownTaskIdIsAnError() {
        // A task id the server never issued gets an error that names the id.
        assertEquals("Failed to get results the task none : Task id does not exist!",
                failure(() -> client().getResults("none")));
    }
}
