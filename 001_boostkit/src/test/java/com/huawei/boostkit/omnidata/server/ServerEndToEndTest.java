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

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerEndToEndTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static String path;

    @BeforeClass
    public static void startServer() throws Exception {
        InProcessServer.start();
        MessageType schema = MessageTypeParser.parseMessageType(
                "message t { optional int64 id; optional binary name (UTF8); optional double price; }");
        path = new File(FOLDER.getRoot(), "items.parquet").toURI().toString();
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new Path(path)).withType(schema)
                .withConf(new Configuration()).build()) {
            SimpleGroupFactory groups = new SimpleGroupFactory(schema);
            writer.write(groups.newGroup().append("id", 1L).append("name", "one").append("price", 1.5));
            writer.write(groups.newGroup().append("id", 2L).append("price", 2.5));
            writer.write(groups.newGroup().append("id", 3L).append("name", "three"));
            writer.write(groups.newGroup().append("id", 4L).append("name", "four").append("price", 4.5));
            writer.write(groups.newGroup().append("name", "none").append("price", 0.5));
        }
    }

    @Test
    public void filteredAndProjectedRowsComeBack() throws Exception {
        RowExpression filter = call(OperatorType.GREATER_THAN.name(), ServerContext.getMetadata()
                .getFunctionAndTypeManager().resolveOperatorFunctionHandle(OperatorType.GREATER_THAN,
                        fromTypes(BIGINT, BIGINT)), BOOLEAN, field(0, BIGINT), constant(1L, BIGINT));
        Predicate predicate = new Predicate(ImmutableList.of(VARCHAR, DOUBLE),
                ImmutableList.of(new Column(0, "id", BIGINT, false, null), new Column(1, "name", VARCHAR, false, null),
                        new Column(2, "price", DOUBLE, false, null)),
                Optional.of(filter), ImmutableList.of(field(1, VARCHAR), field(2, DOUBLE)), Optional.empty(),
                OptionalLong.empty());
        TaskSource task = new TaskSource(new HdfsParquetDataSource(path, 0, Long.MAX_VALUE, false), predicate,
                1 << 20, "group");

        DataReader<Page> reader = DataReaderFactory.create(InProcessServer.clientProperties(), task,
                InProcessServer.pageDeserializer());
        assertEquals(Arrays.asList(Arrays.asList(null, 2.5), Arrays.asList("three", null), Arrays.asList("four", 4.5)),
                InProcessServer.readAll(reader, predicate.getTypes()));
        assertTrue(reader.isFinished());
        assertEquals(5, reader.getReadPositionCount());
        assertTrue(reader.getReadSizeInBytes() > 0);
        assertEquals(1, TaskManager.getInstance().getTaskCount());
        reader.close();
        assertEquals(0, TaskManager.getInstance().getTaskCount());
    }

    @Test(expected = OmniDataException.class)
    public void missingConfigFileIsRefused() {
        ConfigUtils.load(new File(FOLDER.getRoot(), "missing.properties").getPath());
    }
}
