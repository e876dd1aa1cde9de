/*
 * Round-trips task descriptions and result pages through the codec, one custom serializer at a
 * time, and checks that every field comes back. The cases are a TaskSource with varied types and
 * non-default values, and a plain page and a wrapped page with their counters, the wrapped one
 * also through the JSON mapper. It also checks that both page serializers refuse a negative length
 * prefix, and that PageUtil.isEos tells the end-of-stream page apart.
 */
package com.huawei.boostkit.omnidata.serialize;

import static io.prestosql.spi.type.BigintType.BIGINT;
import static io.prestosql.spi.type.DateType.DATE;
import static io.prestosql.sql.analyzer.TypeSignatureProvider.fromTypes;
import static io.prestosql.sql.relational.Expressions.call;
import static io.prestosql.sql.relational.Expressions.constant;
import static io.prestosql.sql.relational.Expressions.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.metadata.Metadata;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.util.PageUtil;
import com.huawei.haf.api.codec.Codec;
import com.huawei.haf.api.codec.CodecFactory;
import com.huawei.haf.api.codec.ObjectOutput;

import io.hetu.core.transport.execution.buffer.SerializedPage;
import io.prestosql.metadata.FunctionAndTypeManager;
import io.prestosql.spi.function.OperatorType;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeSignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.junit.Test;
import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

public class SerializerTest {
    private static final FunctionAndTypeManager FUNCTIONS = Metadata.getSharedMetadata().getFunctionAndTypeManager();

    private static Type type(String signature) {
        return FUNCTIONS.getType(TypeSignature.parseTypeSignature(signature));
    }

    /**
     * Each call makes a new codec with only the given serializer registered for the given class.
     * It writes the value, flushes it to bytes and reads one object back, so each test exercises
     * that serializer alone.
     */
    private static Object roundTrip(Class<?> clazz, FSTBasicObjectSerializer serializer, Object value) {
        Codec codec = CodecFactory.createCodec();
        codec.registerAdapter(clazz, serializer);
        ObjectOutput output = codec.getObjectOutput();
        output.writeObject(value);
        return codec.getObjectInput(output.flushToBytes()).readObject();
    }

    @Test
    public void taskSourceComesBackEqual() {
        // The types cover a fixed-width type, a bounded varchar, a parameterized decimal, a date
        // and a nested row, so signatures of each shape must survive the trip.
        List<Type> types = ImmutableList.of(BIGINT, type("varchar(10)"), type("decimal(10,2)"), DATE,
                type("row(a bigint,b varchar)"));
        ImmutableList.Builder<Column> columns = ImmutableList.builder();
        for (int i = 0; i < types.size(); i++) {
            // Only column 3 is a partition key and only it has a value, so both a null and a set
            // partition value are written.
            columns.add(new Column(i, "c" + i, types.get(i), i == 3, i == 3 ? "2024-01-02" : null));
        }
        // The filter is field 0 > 5, with the operator handle resolved for two bigints.
        RowExpression filter = call(OperatorType.GREATER_THAN.name(),
                FUNCTIONS.resolveOperatorFunctionHandle(OperatorType.GREATER_THAN, fromTypes(BIGINT, BIGINT)),
                type("boolean"), field(0, BIGINT), constant(5L, BIGINT));
        // Projection 0 is field 0 + 1, so a call expression appears among the projections as well
        // as in the filter.
        RowExpression plus = call(OperatorType.ADD.name(),
                FUNCTIONS.resolveOperatorFunctionHandle(OperatorType.ADD, fromTypes(BIGINT, BIGINT)),
                BIGINT, field(0, BIGINT), constant(1L, BIGINT));
        List<RowExpression> projections = ImmutableList.of(plus, field(1, types.get(1)), field(2, types.get(2)),
                field(3, DATE), field(4, types.get(4)));
        Predicate predicate = new Predicate(types, columns.build(), Optional.of(filter), projections,
                Optional.empty(), OptionalLong.of(10));
        // Start 4, length 1000, column names on and a group id are all non-default values, so a
        // field dropped by the serializer would make equals fail.
        TaskSource task = new TaskSource(new HdfsParquetDataSource("file:///tmp/a.parquet", 4, 1000, true),
                predicate, 1 << 20, "group-1");

        // equals compares the whole tree, including the data source, predicate, columns and
        // expressions.
        assertEquals(task, roundTrip(TaskSource.class, new TaskSourceSerializer(), task));
    }

    @Test
    public void pagesComeBackWithTheirCounters() throws IOException {
        // Over two read chunks of 8 KiB, so the last chunk is a partial one.
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte depends on its index, so a chunk placed or cut wrongly changes the array.
            bytes[i] = (byte) (i % 251);
        }
        // The uncompressed size 40000 is not the byte length 20000, so the later check shows the
        // size is carried rather than derived from the array.
        SerializedPage page = new SerializedPage(bytes, (byte) 1, 3, 40000);
        SerializedPage plain = (SerializedPage) roundTrip(SerializedPage.class, new PageSerializer(), page);
        assertArrayEquals(page.getSliceArray(), plain.getSliceArray());
        assertEquals(3, plain.getPositionCount());
        assertEquals(40000, plain.getUncompressedSizeInBytes());
        assertEquals(page.getPageCodecMarkers(), plain.getPageCodecMarkers());

        // Scanned positions 100 and scanned bytes 2000 are the counters that the wrapper adds to
        // the page.
        OmniDataSerializedPage wrapped = new OmniDataSerializedPage(page, 100, 2000);
        OmniDataSerializedPage copy = (OmniDataSerializedPage) roundTrip(OmniDataSerializedPage.class,
                new OmniDataPageSerializer(), wrapped);
        assertArrayEquals(page.getSliceArray(), copy.getSliceArray());
        assertEquals(3, copy.getPositionCount());
        assertEquals(100, copy.getScannedPositionCount());
        assertEquals(2000, copy.getScannedSizeInBytes());

        // The same wrapped page also goes through JSON, which must keep the bytes and both scanned
        // counters.
        ObjectMapper mapper = new ObjectMapperProvider().get();
        OmniDataSerializedPage json = mapper.readValue(mapper.writeValueAsBytes(wrapped), OmniDataSerializedPage.class);
        assertArrayEquals(page.getSliceArray(), json.getSliceArray());
        assertEquals(100, json.getScannedPositionCount());
        assertEquals(2000, json.getScannedSizeInBytes());
    }

    @Test
    public void negativePageLengthIsRefused() throws Exception {
        FSTConfiguration configuration = FSTConfiguration.createDefaultConfiguration();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FSTObjectOutput output = configuration.getObjectOutput(bytes);
        // Only a length prefix of -1 is written, with no page bytes after it, so the serializer
        // must reject the length before reading any further.
        output.writeInt(-1);
        output.flush();
        for (FSTBasicObjectSerializer serializer : new FSTBasicObjectSerializer[] {
                new PageSerializer(), new OmniDataPageSerializer()}) {
            // A new input per serializer, since the previous serializer has already consumed the
            // int.
            FSTObjectInput input = configuration.getObjectInput(bytes.toByteArray());
            try {
                serializer.instantiate(SerializedPage.class, input, null, null, 0);
                throw new AssertionError("negative length accepted");
            } catch (IOException e) {
                // Both serializers must throw IOException with exactly this message.
                assertEquals("Invalid serialized page length: -1", e.getMessage());
            }
        }
    }

    @Test
    public void endOfStreamIsKnownByItsValues() {
        // A page of zero bytes, marker 0, zero positions and zero size counts as end of stream.
        // The error page does not, and a null page gives false instead of an exception.
        assertTrue(PageUtil.isEos(new SerializedPage(new byte[0], (byte) 0, 0, 0)));
        assertFalse(PageUtil.isEos(PageUtil.ERROR_PAGE));
        assertFalse(PageUtil.isEos(null));
    }
}
