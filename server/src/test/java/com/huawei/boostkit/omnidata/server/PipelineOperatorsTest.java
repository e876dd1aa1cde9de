/*
 * Runs tasks under the "pipeline" engine name on a server started with page compression enabled,
 * over one 2000-row file whose row i holds key "key" + i % 3 and value i. read builds a Predicate
 * from projections, an optional filter, optional aggregations and an optional limit, and decodes
 * the reply with separate output types, since aggregation changes the row shape; the deserializer
 * is a parameter so a test can inspect each page before it is decoded. Three tests check grouped
 * and global aggregation results and a limit ending inside a page. The last drives TaskManager
 * directly to check that a task stopped by its limit leaves no file descriptor open.
 */
package com.huawei.boostkit.omnidata.server;

import static io.prestosql.spi.type.BigintType.BIGINT;
import static io.prestosql.spi.type.BooleanType.BOOLEAN;
import static io.prestosql.spi.type.VarcharType.VARCHAR;
import static io.prestosql.sql.analyzer.TypeSignatureProvider.fromTypes;
import static io.prestosql.sql.relational.Expressions.call;
import static io.prestosql.sql.relational.Expressions.constant;
import static io.prestosql.sql.relational.Expressions.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.decode.Deserializer;
import com.huawei.boostkit.omnidata.model.AggregationInfo;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.reader.DataReader;
import com.huawei.boostkit.omnidata.reader.DataReaderFactory;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.task.PageProducer;
import com.huawei.boostkit.omnidata.server.task.TaskManager;
import com.sun.management.UnixOperatingSystemMXBean;

import io.prestosql.metadata.FunctionAndTypeManager;
import io.prestosql.spi.Page;
import io.prestosql.spi.function.OperatorType;
import io.prestosql.spi.relation.CallExpression;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Aggregation and limit after the filter, with compressed pages.
 */
public class PipelineOperatorsTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static final int ROWS = 2000;

    private static final List<Column> COLUMNS = ImmutableList.of(new Column(0, "k", VARCHAR, false, null),
            new Column(1, "v", BIGINT, false, null));

    private static FunctionAndTypeManager functions;

    private static String path;

    @BeforeClass
    public static void startServer() throws Exception {
        InProcessServer.start("compression.enabled=true");
        functions = ServerContext.getMetadata().getFunctionAndTypeManager();
        path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "kv.parquet"),
                "message t { optional binary k (UTF8); optional int64 v; }", ROWS,
                (i, row) -> row.append("k", "key" + i % 3).append("v", (long) i));
    }

    /**
     * The aggregate reads channel 1, v, as BIGINT; the function is found by name for a BIGINT
     * argument, and type is its declared result.
     */
    private static CallExpression aggregate(String name, Type type) {
        return call(name, functions.lookupFunction(name, fromTypes(BIGINT)), type, field(1, BIGINT));
    }

    private static List<List<Object>> read(Optional<RowExpression> filter, List<RowExpression> projections,
                                           Optional<AggregationInfo> aggregations, OptionalLong limit,
                                           List<Type> outputTypes, Deserializer<Page> deserializer) throws Exception {
        // The Predicate's types follow the projections, the rows that enter aggregation;
        // outputTypes describe the rows the reader returns, which differ once aggregation applies.
        List<Type> types = projections.stream().map(RowExpression::getType).collect(Collectors.toList());
        TaskSource task = new TaskSource(new HdfsParquetDataSource(path, 0, Long.MAX_VALUE, false),
                new Predicate(types, COLUMNS, filter, projections, aggregations, limit), 1 << 20, "pipeline");
        // try-with-resources closes the reader after all its pages are decoded.
        try (DataReader<Page> reader = DataReaderFactory.create(InProcessServer.clientProperties(), task, deserializer)) {
            return InProcessServer.readAll(reader, outputTypes);
        }
    }

    @Test
    public void groupedAggregationIsLimited() throws Exception {
        AggregationInfo aggregations = new AggregationInfo(
                ImmutableList.of(aggregate("count", BIGINT), aggregate("sum", BIGINT)), ImmutableList.of(field(0, VARCHAR)));
        List<List<Object>> groups = read(Optional.empty(), ImmutableList.of(field(0, VARCHAR), field(1, BIGINT)),
                Optional.of(aggregations), OptionalLong.of(2), ImmutableList.of(VARCHAR, BIGINT, BIGINT),
                InProcessServer.pageDeserializer());
        // key0 has rows 0, 3, ..., 1998: 667 rows summing to 3 * (0 + ... + 666) = 666333; key1
        // adds 1 to each of 667 rows, 667000; key2 has rows 2 to 1997: 666 rows, 2 * 666 + 3 * (0
        // + ... + 665) = 665667.
        List<List<Object>> all = Arrays.asList(Arrays.asList("key0", 667L, 666333L),
                Arrays.asList("key1", 667L, 667000L), Arrays.asList("key2", 666L, 665667L));
        assertEquals(2, groups.size());
        // The limit keeps two of the three groups without fixing which, so only membership is
        // checked, and the failure message prints the groups.
        assertTrue(groups.toString(), all.containsAll(groups));
    }

    @Test
    public void limitCutsInsideAPageOfCompressedPages() throws Exception {
        AtomicBoolean compressed = new AtomicBoolean();
        List<List<Object>> rows = read(Optional.empty(), ImmutableList.of(field(1, BIGINT)), Optional.empty(),
                OptionalLong.of(1500), ImmutableList.of(BIGINT), page -> {
                    // compareAndSet only moves false to true, so one compressed page keeps the
                    // flag set even if later pages are not compressed.
                    compressed.compareAndSet(false, page.isCompressed());
                    return InProcessServer.pageDeserializer().deserialize(page);
                });
        // Exactly the values 0 to 1499 in file order: the limit is expected to cut inside a page,
        // with no row skipped, added or reordered.
        assertEquals(LongStream.range(0, 1500).mapToObj(Arrays::<Object>asList).collect(Collectors.toList()), rows);
        assertTrue(compressed.get());
    }

    @Test
    public void globalAggregationOverNoRows() throws Exception {
        // v < 0 matches no row, since v = i runs from 0 to 1999.
        RowExpression negative = call(OperatorType.LESS_THAN.name(),
                functions.resolveOperatorFunctionHandle(OperatorType.LESS_THAN, fromTypes(BIGINT, BIGINT)), BOOLEAN,
                field(1, BIGINT), constant(0L, BIGINT));
        AggregationInfo aggregations = new AggregationInfo(
                ImmutableList.of(aggregate("count", BIGINT), aggregate("sum", BIGINT)), ImmutableList.of());
        // A global aggregation with no grouping keys still yields one row over no input: count 0
        // and a null sum.
        assertEquals(ImmutableList.of(Arrays.asList(0L, null)), read(Optional.of(negative),
                ImmutableList.of(field(0, VARCHAR), field(1, BIGINT)), Optional.of(aggregations), OptionalLong.empty(),
                ImmutableList.of(BIGINT, BIGINT), InProcessServer.pageDeserializer()));
    }

    /**
     * With small pages, a limit ends the task before its file ends; the deleted task leaves the file
     * closed.
     */
    @Test
    public void limitedTaskLeavesNoFileOpen() throws Exception {
        TaskManager tasks = TaskManager.getInstance();
        // Pages of 1024 and a limit of 10, so the task ends long before the 2000 rows of the file
        // are read.
        TaskSource task = new TaskSource(new HdfsParquetDataSource(path, 0, Long.MAX_VALUE, false),
                new Predicate(ImmutableList.of(BIGINT), COLUMNS, Optional.empty(), ImmutableList.of(field(1, BIGINT)),
                        Optional.empty(), OptionalLong.of(10)), 1024, "pipeline");
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = 0;
        for (int run = 0; run < 4; run++) {
            // the first run loads the classes
            if (run == 1) {
                // Taken at the start of run 1, after run 0 has loaded the classes, so runs 1 to 3
                // are measured.
                open = system.getOpenFileDescriptorCount();
            }
            String taskId = tasks.createTask(task);
            PageProducer producer = tasks.getPageProducer(taskId).get();
            // Drains the producer until it reports finished, which the limit of 10 brings about
            // early.
            while (!producer.isFinished()) {
                producer.getNextPage();
            }
            // deleteTask is the only cleanup between runs; a file it left open would raise the
            // count above the one taken before run 1.
            tasks.deleteTask(taskId);
        }
        assertEquals(open, system.getOpenFileDescriptorCount());
    }
}
