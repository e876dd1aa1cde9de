/*
 * Checks the messages that DataReaderFactory.create fails with when no target is given or none can
 * be reached. createFails builds the properties, calls create, and returns the OmniDataException
 * message. The test first points the server port at a port it has just freed, so nothing answers
 * there.
 */
package com.huawei.boostkit.omnidata.reader;

import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.TARGET;
import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.TARGET_LIST;
import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.TASK_TIMEOUT;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.haf.api.HafServer;

import java.net.ServerSocket;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;

import org.junit.Test;

public class ReaderDriverTest {
    /**
     * The path, the one-byte split and the null group id are the same in every case, so only the
     * target properties vary.
     */
    private static final TaskSource TASK = new TaskSource(new HdfsParquetDataSource("file:///tmp/none.parquet", 0, 1,
            false), new Predicate(ImmutableList.of(), ImmutableList.of(), Optional.empty(), ImmutableList.of(),
            Optional.empty(), OptionalLong.empty()), 1024, null);

    /**
     * A successful create becomes an AssertionError. Exceptions other than OmniDataException are
     * not caught and fail the test as they are.
     */
    private static String createFails(String targetList, String target) {
        Properties properties = new Properties();
        properties.put(TASK_TIMEOUT, 5);
        properties.setProperty(TARGET_LIST, targetList);
        if (target != null) {
            properties.setProperty(TARGET, target);
        }
        try {
            DataReaderFactory.create(properties, TASK, page -> page);
            throw new AssertionError("task created");
        } catch (OmniDataException e) {
            return e.getMessage();
        }
    }

    @Test
    public void targetsAreTriedInTurn() throws Exception {
        // Port 0 picks a free port, and the socket is closed before the targets are tried, so
        // nothing listens on it.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty(HafServer.PORT_PROPERTY, String.valueOf(unused.getLocalPort()));
        }
        assertEquals("Target server is empty", createFails("", null));
        assertEquals("Failed to create task. Target is localhost, localhost:1",
                createFails("localhost, localhost:1", null));
        // With TARGET set, an empty target list no longer gives the "empty" message; the failure
        // names TARGET instead.
        assertEquals("Failed to create task. Target is localhost", createFails("", "localhost"));
    }
}
