/*
 * Runs one filter-and-project task end to end through the client reader against an in-process
 * server that is started once for the class, and checks the returned rows, the read counters and
 * the task registry. The server start and a five-row Parquet file in a temporary folder are shared
 * by all tests here. A separate test checks that loading a configuration file that does not exist
 * throws OmniDataException.
 */
package com.huawei.boostkit.omnidata.server;

import static io.prestosql.spi.type.BigintType.BIGINT;
import static io.prestosql.spi.type.BooleanType.BOOLEAN;
import static io.prestosql.spi.type.DoubleType.DOUBLE;
import static io.prestosql.spi.type.VarcharType.VARCHAR;
import static io.prestosql.sql.analyzer.TypeSignatureProvider.fromTypes;
import static io.prestosql.sql.relational.Expressions.call;
import static io.prestosql.sql.relational.Expressions.constant;
import static io.prestosql.sql.relational.Expressions.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.reader.DataReader;
import com.huawei.boostkit.omnidata.reader.DataReaderFactory;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.task.TaskManager;
import com.huawei.boostkit.omnidata.util.ConfigUtils;

import io.prestosql.spi.Page;
import io.prestosql.spi.function.OperatorType;
import io.prestosql.spi.relation.RowExpression;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalLong;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerEndToEndTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * Location returned by writeParquet, set once in startServer and read by every test.
     */
    private static String path;

    @BeforeClass
    public static void startServer() throws Exception {
        InProcessServer.start();
        // Each row is id, name and price as text, where null means the field is not written. The
        // fifth row has no id.
        String[][] rows = {{"1", "one", "1.5"}, {"2", null, "2.5"}, {"3", "three", null}, {"4", "four", "4.5"},
            {null, "none", "0.5"}};
        path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "items.parquet"),
                "message t { optional int64 id; optional binary name (UTF8); optional double price; }", rows.length,
                (i, row) -> {
                    // Only non-null values are appended, so an absent field stays unset in the
                    // optional column and reads back as null.
                    if (rows[i][0] != null) {
                        row.append("id", Long.parseLong(rows[i][0]));
                    }
                    if (rows[i][1] != null) {
                        row.append("name", rows[i][1]);
                    }
                    if (rows[i][2] != null) {
                        row.append("price", Double.parseDouble(rows[i][2]));
                    }
                });
    }

    @Test
    public void filteredAndProjectedRowsComeBack() throws Exception {
        // Filter id > 1, resolved as the BIGINT greater-than operator. Field 0 is the id column
        // and the constant is 1.
        RowExpression filter = call(OperatorType.GREATER_THAN.name(), ServerContext.getMetadata()
                .getFunctionAndTypeManager().resolveOperatorFunctionHandle(OperatorType.GREATER_THAN,
                        fromTypes(BIGINT, BIGINT)), BOOLEAN, field(0, BIGINT), constant(1L, BIGINT));
        // The output types VARCHAR and DOUBLE must match the two projections, name (field 1) and
        // price (field 2). All three file columns are still listed, because the filter reads id.
        Predicate predicate = new Predicate(ImmutableList.of(VARCHAR, DOUBLE),
                ImmutableList.of(new Column(0, "id", BIGINT, false, null), new Column(1, "name", VARCHAR, false, null),
                        new Column(2, "price", DOUBLE, false, null)),
                Optional.of(filter), ImmutableList.of(field(1, VARCHAR), field(2, DOUBLE)), Optional.empty(),
                OptionalLong.empty());
        // The byte range 0 to Long.MAX_VALUE covers the whole file. The task belongs to the group
        // "group".
        TaskSource task = new TaskSource(new HdfsParquetDataSource(path, 0, Long.MAX_VALUE, false), predicate,
                1 << 20, "group");

        DataReader<Page> reader = DataReaderFactory.create(InProcessServer.clientProperties(), task,
                InProcessServer.pageDeserializer());
        // Ids 2, 3 and 4 pass the filter. Id 1 fails, and the row with a null id is dropped as
        // well. Each kept row contributes only name and price, so the expected result is (null,
        // 2.5), ("three", null), ("four", 4.5).
        assertEquals(Arrays.asList(Arrays.asList(null, 2.5), Arrays.asList("three", null), Arrays.asList("four", 4.5)),
                InProcessServer.readAll(reader, predicate.getTypes()));
        assertTrue(reader.isFinished());
        // The count is 5 although only three rows come back, so it counts the rows read from the
        // file, not the rows returned.
        assertEquals(5, reader.getReadPositionCount());
        assertTrue(reader.getReadSizeInBytes() > 0);
        // The task stays registered while the reader is open, and closing the reader removes it.
        assertEquals(1, TaskManager.getInstance().getTaskCount());
        reader.close();
        assertEquals(0, TaskManager.getInstance().getTaskCount());
    }

    @Test(expected = OmniDataException.class)
    public void missingConfigFileIsRefused() {
        // The path points at a file the test never creates.
        ConfigUtils.load(new File(FOLDER.getRoot(), "missing.properties").getPath());
    }
}
