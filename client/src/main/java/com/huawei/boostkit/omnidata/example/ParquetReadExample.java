/*
 * Turns the column arguments into matching lists of columns, types and projections, and adds a
 * filter on channel 0. It wraps these in a task over the whole file and hands the task, with the
 * target list, to DataReaderFactory. The reader is then polled until it is finished, and each
 * page, decoded by the pages serde, is printed one row per line with tab-separated values,
 * followed by the reader's scanned-row count.
 */
package com.huawei.boostkit.omnidata.example;

import static io.prestosql.spi.type.BigintType.BIGINT;
import static io.prestosql.spi.type.BooleanType.BOOLEAN;
import static io.prestosql.sql.analyzer.TypeSignatureProvider.fromTypes;
import static io.prestosql.sql.relational.Expressions.call;
import static io.prestosql.sql.relational.Expressions.constant;
import static io.prestosql.sql.relational.Expressions.field;
import static io.prestosql.testing.TestingConnectorSession.SESSION;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.metadata.Metadata;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.reader.DataReader;
import com.huawei.boostkit.omnidata.reader.DataReaderFactory;
import com.huawei.boostkit.omnidata.serialize.OmniDataBlockEncodingSerde;
import com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys;

import io.hetu.core.transport.execution.buffer.PagesSerde;
import io.hetu.core.transport.execution.buffer.PagesSerdeFactory;
import io.prestosql.metadata.FunctionAndTypeManager;
import io.prestosql.spi.Page;
import io.prestosql.spi.function.OperatorType;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeSignature;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Reads the rows of a Parquet file whose first column, a bigint, is greater than a bound, through
 * a running server, and prints them.
 * Arguments: target host, file URI, bound, then the file's columns in order as name:type.
 */
public final class ParquetReadExample {
    private ParquetReadExample() {
    }

    public static void main(String[] args) throws Exception {
        FunctionAndTypeManager functions = Metadata.getSharedMetadata().getFunctionAndTypeManager();
        ImmutableList.Builder<Column> columns = ImmutableList.builder();
        ImmutableList.Builder<Type> types = ImmutableList.builder();
        ImmutableList.Builder<RowExpression> projections = ImmutableList.builder();
        // Column arguments start at index 3, so argument i becomes field i - 3: for "id:bigint
        // name:varchar", id is field 0 and name is field 1. Splitting with limit 2 keeps any later
        // colon inside the type text. An argument without a colon throws
        // ArrayIndexOutOfBoundsException when column[1] is read.
        for (int i = 3; i < args.length; i++) {
            String[] column = args[i].split(":", 2);
            Type type = functions.getType(TypeSignature.parseTypeSignature(column[1]));
            columns.add(new Column(i - 3, column[0], type, false, null));
            types.add(type);
            // Each projection is the column itself, so output channel n is input column n, and its
            // type sits at index n of the types list that the print loop reads.
            projections.add(field(i - 3, type));
        }
        // The operator handle is resolved for two bigints. A bound that is not a number fails in
        // Long.parseLong before any connection is made.
        RowExpression filter = call(OperatorType.GREATER_THAN.name(),
                functions.resolveOperatorFunctionHandle(OperatorType.GREATER_THAN, fromTypes(BIGINT, BIGINT)),
                BOOLEAN, field(0, BIGINT), constant(Long.parseLong(args[2]), BIGINT));
        Predicate predicate = new Predicate(types.build(), columns.build(), Optional.of(filter), projections.build(),
                Optional.empty(), OptionalLong.empty());
        // Start 0 with length Long.MAX_VALUE makes the split cover the whole file. Result pages
        // may hold up to 1 << 20 = 1048576 bytes.
        TaskSource task = new TaskSource(new HdfsParquetDataSource(args[1], 0, Long.MAX_VALUE, false), predicate,
                1 << 20, "example");

        Properties properties = new Properties();
        properties.setProperty(OmniDataConfigKeys.TARGET_LIST, args[0]);
        // The timeout is stored as an Integer through put, not as a string.
        properties.put(OmniDataConfigKeys.TASK_TIMEOUT, 60);
        PagesSerde serde = new PagesSerdeFactory(new OmniDataBlockEncodingSerde(), true).createPagesSerde();
        // The serde's deserialize method serves as the Deserializer, turning each serialized page
        // into a Page. The reader is closed when the block ends.
        try (DataReader<Page> reader = DataReaderFactory.create(properties, task, serde::deserialize)) {
            while (!reader.isFinished()) {
                Page page = reader.getNextPage();
                // getNextPage may return null before the reader is finished, and such a pass
                // prints nothing.
                for (int position = 0; page != null && position < page.getPositionCount(); position++) {
                    StringJoiner row = new StringJoiner("\t");
                    for (int channel = 0; channel < page.getChannelCount(); channel++) {
                        row.add(String.valueOf(predicate.getTypes().get(channel)
                                .getObjectValue(SESSION, page.getBlock(channel), position)));
                    }
                    System.out.println(row);
                }
            }
            System.out.println(reader.getReadPositionCount() + " rows scanned");
        }
    }
}
