/*
 * Reads Parquet files written into a temporary folder through one in-process server and checks the
 * returned rows, null handling and how much of each file is scanned. task wraps a file, a column
 * list, an optional filter, a byte range and a choice between matching columns by field id or by
 * name into a TaskSource that projects every column in list order. read decodes all rows of such a
 * task, while scanned counts the rows the reader took in, which is how row-group pruning is
 * observed. twoGroups writes 200 rows as two 100-row groups, and addBloomFilters rewrites such a
 * file to give each group a bloom filter. The last two tests build ParquetPageSource directly, for
 * lazy block loading and for descriptors left by a failed open.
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
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.reader.DataReader;
import com.huawei.boostkit.omnidata.reader.DataReaderFactory;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.parquet.ParquetPageSource;
import com.sun.management.UnixOperatingSystemMXBean;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.airlift.slice.XxHash64;
import io.prestosql.hive.$internal.parquet.org.apache.thrift.protocol.TCompactProtocol;
import io.prestosql.hive.$internal.parquet.org.apache.thrift.transport.TIOStreamTransport;
import io.prestosql.spi.Page;
import io.prestosql.spi.function.OperatorType;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.SqlDate;
import io.prestosql.spi.type.SqlDecimal;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.IntToLongFunction;
import java.util.stream.Collectors;

import org.apache.parquet.format.BloomFilterAlgorithm;
import org.apache.parquet.format.BloomFilterCompression;
import org.apache.parquet.format.BloomFilterHash;
import org.apache.parquet.format.BloomFilterHeader;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.SplitBlockAlgorithm;
import org.apache.parquet.format.Uncompressed;
import org.apache.parquet.format.Util;
import org.apache.parquet.format.XxHash;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tasks reading Parquet files through the server: columns, partition keys, rows, splits and
 * row-group pruning.
 */
public class ParquetPageSourceTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * Eight multipliers, one per 32-bit word of a 32-byte filter block: in addBloomFilters each
     * one, multiplied by the low 32 bits of a value's hash, picks by its top five bits which of
     * the word's 32 bits to set.
     */
    private static final int[] SALT = {0x47b6137b, 0x44974d91, 0x8824ad5b, 0xa2b7289d, 0x705495c7, 0x2df1424b,
        0x9efc4947, 0x5c6bfb31};

    @BeforeClass
    public static void startServer() throws Exception {
        InProcessServer.start();
    }

    /**
     * Resolves a type from its signature text, such as "decimal(5,2)" or "row(a bigint,b
     * varchar)", through the server's metadata.
     */
    private static Type type(String signature) {
        return ServerContext.getMetadata().getType(TypeSignature.parseTypeSignature(signature));
    }

    private static TaskSource task(String path, List<Column> columns, Optional<RowExpression> filter, long start,
                                   long length, boolean useNames) {
        // Each column projects as a field at its position in the list, so output rows follow list
        // order rather than field ids, and partition keys project like file columns.
        List<RowExpression> projections = columns.stream().map(column -> field(columns.indexOf(column), column.getType()))
                .collect(Collectors.toList());
        // useNames picks whether file columns are matched by the Column's name or by its field id;
        // start and length are the byte range the split covers.
        return new TaskSource(new HdfsParquetDataSource(path, start, length, useNames), new Predicate(
                columns.stream().map(Column::getType).collect(Collectors.toList()), columns, filter, projections,
                Optional.empty(), OptionalLong.empty()), 1 << 20, "parquet");
    }

    private static List<List<Object>> read(TaskSource task) throws Exception {
        return InProcessServer.readAll(task, task.getPredicate().getTypes());
    }

    /**
     * The rows the server scanned for the task, that is, the rows of the row groups it read.
     */
    private static int scanned(TaskSource task) throws Exception {
        // Opens a DataReader here instead of calling read, because only the reader reports
        // getReadPositionCount; all rows are drained first so the count covers the whole task, and
        // try-with-resources closes the reader.
        try (DataReader<Page> reader = DataReaderFactory.create(InProcessServer.clientProperties(), task,
                InProcessServer.pageDeserializer())) {
            InProcessServer.readAll(reader, task.getPredicate().getTypes());
            return reader.getReadPositionCount();
        }
    }

    private static Optional<RowExpression> equalTo(long value) {
        return equalTo(0, value);
    }

    /**
     * The channel indexes the task's column list, as task's projections do, so with a partition
     * key listed first, channel 1 is the second listed column.
     */
    private static Optional<RowExpression> equalTo(int channel, long value) {
        return Optional.of(call(OperatorType.EQUAL.name(), ServerContext.getMetadata().getFunctionAndTypeManager()
                .resolveOperatorFunctionHandle(OperatorType.EQUAL, fromTypes(BIGINT, BIGINT)), BOOLEAN,
                field(channel, BIGINT), constant(value, BIGINT)));
    }

    private static List<Column> bigint() {
        return ImmutableList.of(new Column(0, "v", BIGINT, false, null));
    }

    /**
     * Two row groups of 100 rows, of the values the function gives each row.
     */
    private static String twoGroups(String name, IntToLongFunction value) throws Exception {
        return InProcessServer.writeParquet(new File(FOLDER.getRoot(), name), "message t { required int64 v; }", 200,
                (i, row) -> row.append("v", value.applyAsLong(i)), true);
    }

    @Test
    public void columnsByFieldIdOrNameAndMissingOnes() throws Exception {
        String path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "ab.parquet"),
                "message t { optional int64 a; optional binary b (UTF8); }", 2,
                (i, row) -> row.append("a", (long) i).append("b", "b" + i));
        // By field id: x reads field 1 (b) and y field 0 (a) despite their names, and field 5,
        // absent from the file, reads as null in every row.
        assertEquals(Arrays.asList(Arrays.asList("b0", 0L, null), Arrays.asList("b1", 1L, null)), read(task(path,
                ImmutableList.of(new Column(1, "x", VARCHAR, false, null), new Column(0, "y", BIGINT, false, null),
                        new Column(5, "z", BIGINT, false, null)), Optional.empty(), 0, Long.MAX_VALUE, false)));
        // by name: a name the file lacks reads as nulls, and a partition key repeats its value
        assertEquals(Arrays.asList(Arrays.asList("b0", 0L, null, 7L), Arrays.asList("b1", 1L, null, 7L)), read(task(path,
                ImmutableList.of(new Column(7, "b", VARCHAR, false, null), new Column(8, "a", BIGINT, false, null),
                        new Column(9, "colour", VARCHAR, false, null), new Column(10, "p", BIGINT, true, "7")),
                Optional.empty(), 0, Long.MAX_VALUE, true)));
    }

    @Test
    public void partitionKeysRepeatTheirConvertedValue() throws Exception {
        String path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "p.parquet"),
                "message t { required int64 v; }", 2, (i, row) -> row.append("v", (long) i));
        // Each pair is a key type and its text value; the expected values below show the
        // conversions: char(3) pads "ab" to "ab ", the date becomes its epoch day, "12.34" becomes
        // unscaled 1234 at scale 2, and a null value gives null.
        String[][] keys = {{"bigint", "42"}, {"integer", "42"}, {"smallint", "42"}, {"tinyint", "42"},
            {"double", "1.5"}, {"real", "1.5"}, {"boolean", "true"}, {"varchar", "abc"}, {"char(3)", "ab"},
            {"date", "2024-01-02"}, {"decimal(5,2)", "12.34"}, {"bigint", null}};
        ImmutableList.Builder<Column> columns = ImmutableList.<Column>builder().add(bigint().get(0));
        for (int i = 0; i < keys.length; i++) {
            columns.add(new Column(10 + i, "k" + i, type(keys[i][0]), true, keys[i][1]));
        }
        List<Object> values = Arrays.asList(42L, 42, (short) 42, (byte) 42, 1.5, 1.5f, true, "abc", "ab ",
                new SqlDate((int) LocalDate.parse("2024-01-02").toEpochDay()), new SqlDecimal(BigInteger.valueOf(1234), 5, 2),
                null);
        List<List<Object>> rows = read(task(path, columns.build(), Optional.empty(), 0, Long.MAX_VALUE, false));
        assertEquals(2, rows.size());
        for (List<Object> row : rows) {
            // subList(1, ...) skips v, leaving the twelve key values, which must be identical in
            // both rows.
            assertEquals(values, row.subList(1, row.size()));
        }
    }

    @Test
    public void rowColumnIsReadAsRowsWithOrWithoutAFilter() throws Exception {
        String path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "r.parquet"),
                "message t { required int64 v; optional group r { optional int64 a; optional binary b (UTF8); } }", 3,
                (i, row) -> {
                    row.append("v", (long) i);
                    if (i != 1) {
                        // Row 1 writes no group, so its r reads as a null row rather than a row of
                        // null fields.
                        row.addGroup("r").append("a", (long) i).append("b", "b" + i);
                    }
                });
        List<Column> columns = ImmutableList.of(bigint().get(0), new Column(1, "r", type("row(a bigint,b varchar)"),
                false, null));
        assertEquals(Arrays.asList(Arrays.asList(0L, Arrays.asList(0L, "b0")), Arrays.asList(1L, null),
                Arrays.asList(2L, Arrays.asList(2L, "b2"))), read(task(path, columns, Optional.empty(), 0, Long.MAX_VALUE,
                false)));
        // v = 1 keeps only the row whose r is null, so a null row must survive filtering as null.
        assertEquals(Arrays.asList(Arrays.asList(1L, null)), read(task(path, columns, equalTo(1), 0, Long.MAX_VALUE,
                false)));
    }

    @Test
    public void adjacentSplitsReadEachRowGroupOnce() throws Exception {
        String path = twoGroups("split.parquet", i -> i);
        long length = new File(FOLDER.getRoot(), "split.parquet").length();
        // Cuts the file at each multiple of length / 8 below length, e.g. 1000, 2000, ..., 7000
        // for 8000 bytes, and scans both halves; together they are expected to scan the 200 rows
        // of the two groups once each, wherever the cut falls.
        for (long split = length / 8; split < length; split += length / 8) {
            assertEquals(200, scanned(task(path, bigint(), Optional.empty(), 0, split, false))
                    + scanned(task(path, bigint(), Optional.empty(), split, length - split, false)));
        }
    }

    @Test
    public void rowGroupsThatCannotMatchAreSkipped() throws Exception {
        // statistics: [0, 99] cannot hold 150, [100, 199] can
        assertEquals(100, scanned(task(twoGroups("stats.parquet", i -> i), bigint(), equalTo(150), 0, Long.MAX_VALUE,
                false)));
        // column index: the first group spans [0, 249], but its pages [0, 49] and [200, 249] cannot hold 120
        assertEquals(100, scanned(task(twoGroups("index.parquet", i -> i < 50 ? i : i < 100 ? i + 150 : i), bigint(),
                equalTo(120), 0, Long.MAX_VALUE, false)));
        // bloom filter: both groups span 155, only the second holds it
        File bloom = new File(FOLDER.getRoot(), "bloom.parquet");
        // The first group holds 0, 10, ..., 990 and the second 5, 15, ..., 995; 155 = 10 * (115 -
        // 100) + 5 sits at row 115, and the first group holds only multiples of 10.
        IntToLongFunction value = i -> i < 100 ? 10L * i : 10L * (i - 100) + 5;
        String path = twoGroups(bloom.getName(), value);
        addBloomFilters(bloom, value);
        assertEquals(100, scanned(task(path, bigint(), equalTo(155), 0, Long.MAX_VALUE, false)));
        // Reading with the same filter must still return exactly 155, so skipping the first group
        // loses no matching row.
        assertEquals(Arrays.asList(Arrays.asList(155L)), read(task(path, bigint(), equalTo(155), 0, Long.MAX_VALUE,
                false)));
    }

    @Test
    public void pruningTestsTheFilteredColumnWhenAPartitionKeyComesFirst() throws Exception {
        String path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "keyed.parquet"),
                "message t { required int64 a; required int64 b; }", 300,
                (i, row) -> row.append("a", (long) i).append("b", 1000L + i), true);
        List<Column> columns = ImmutableList.of(new Column(9, "p", BIGINT, true, "5"),
                new Column(0, "a", BIGINT, false, null), new Column(1, "b", BIGINT, false, null));
        // The partition key takes channel 0, so equalTo(1, 150) tests column a, and pruning must
        // look up that channel's file column; the one row with a = 150 is returned with b = 1150.
        assertEquals(Arrays.asList(Arrays.asList(5L, 150L, 1150L)), read(task(path, columns, equalTo(1, 150), 0,
                Long.MAX_VALUE, false)));
        // equalTo(0, 5) tests the partition key itself, whose value 5 holds in every row, so all
        // 300 rows come back.
        assertEquals(300, read(task(path, columns, equalTo(0, 5), 0, Long.MAX_VALUE, false)).size());
    }

    /**
     * Writes a split-block bloom filter of each 100-row group's values before the footer, and its
     * offset into the footer.
     */
    private static void addBloomFilters(File file, IntToLongFunction value) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file ends with the footer length as a 4-byte little-endian int followed by the
        // 4-byte "PAR1" marker, so the footer starts 8 + footerLength bytes before the end.
        int footerLength = ByteBuffer.wrap(bytes, bytes.length - 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int footerStart = bytes.length - 8 - footerLength;
        FileMetaData metaData = Util.readFileMetaData(new ByteArrayInputStream(bytes, footerStart, footerLength));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Everything before the footer is copied unchanged, so the page offsets already stored in
        // the footer remain valid.
        out.write(bytes, 0, footerStart);
        for (int group = 0; group < metaData.getRow_groups().size(); group++) {
            // Four 32-byte blocks, a 128-byte bitset per row group, starting all zero.
            ByteBuffer bitset = ByteBuffer.allocate(4 * 32).order(ByteOrder.LITTLE_ENDIAN);
            // Rows group * 100 to group * 100 + 99 are taken as the group's rows, which matches
            // files written by twoGroups.
            for (int row = group * 100; row < group * 100 + 100; row++) {
                Slice slice = Slices.allocate(Long.BYTES);
                slice.setLong(0, value.applyAsLong(row));
                long hash = XxHash64.hash(slice);
                // Scales the high 32 bits of the hash to a block number 0 to 3; for example high
                // bits 0x80000000 give (2^31 * 4) >>> 32 = 2.
                int block = (int) (((hash >>> 32) * 4) >>> 32);
                for (int i = 0; i < SALT.length; i++) {
                    int word = block * 32 + i * 4;
                    // Word i of the chosen block gets one bit: the low 32 hash bits times SALT[i],
                    // shifted right by 27, give a bit position 0 to 31.
                    bitset.putInt(word, bitset.getInt(word) | 1 << (((int) hash * SALT[i]) >>> 27));
                }
            }
            // The offset is taken before the header is written, so it points at the header that
            // precedes the bitset; only column 0 gets a filter.
            metaData.getRow_groups().get(group).getColumns().get(0).getMeta_data().setBloom_filter_offset(out.size());
            // The header, in Thrift compact encoding, declares the 128-byte length, the
            // split-block algorithm, the XXHASH hash and no compression.
            new BloomFilterHeader(bitset.capacity(), BloomFilterAlgorithm.BLOCK(new SplitBlockAlgorithm()),
                    BloomFilterHash.XXHASH(new XxHash()), BloomFilterCompression.UNCOMPRESSED(new Uncompressed()))
                    .write(new TCompactProtocol(new TIOStreamTransport(out)));
            out.write(bitset.array());
        }
        ByteArrayOutputStream footer = new ByteArrayOutputStream();
        // The updated footer follows all filters, and then its little-endian length and the marker
        // restore the trailer layout read above.
        Util.writeFileMetaData(metaData, footer);
        footer.writeTo(out);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(footer.size()).array());
        out.write("PAR1".getBytes(StandardCharsets.US_ASCII));
        Files.write(file.toPath(), out.toByteArray());
        // the checksum the writer left beside the file no longer holds
        Files.delete(new File(file.getParent(), "." + file.getName() + ".crc").toPath());
    }

    @Test
    public void lazyBlockOfAnEarlierPageFailsAndCloseTwiceIsHarmless() throws Exception {
        String path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "lazy.parquet"),
                "message t { required int64 v; }", 10, (i, row) -> row.append("v", (long) i));
        // Built directly rather than through the server, so the test holds the first page while
        // asking for the next.
        ParquetPageSource pageSource = new ParquetPageSource(task(path, bigint(), Optional.empty(), 0, Long.MAX_VALUE,
                false));
        Page first = pageSource.nextPage().get();
        pageSource.nextPage();
        try {
            // A lazy block from the first page must refuse to load once the next page was
            // requested; the catch then checks that a second close does not throw.
            first.getBlock(0).getLoadedBlock();
            fail("loaded after the next page");
        } catch (IllegalStateException expected) {
            pageSource.close();
            pageSource.close();
        }
    }

    @Test
    public void fileThatIsNotParquetIsRefusedAndLeftClosed() throws Exception {
        File file = new File(FOLDER.getRoot(), "text.parquet");
        Files.write(file.toPath(), "not a parquet file".getBytes(StandardCharsets.US_ASCII));
        // The cast to the com.sun Unix bean is what gives the JVM's open file descriptor count.
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = 0;
        for (int attempt = 0; attempt < 4; attempt++) {
            try {
                // The constructor is expected to throw IOException; if it returns, fail raises an
                // AssertionError that the catch does not take.
                new ParquetPageSource(task(file.toURI().toString(), bigint(), Optional.empty(), 0, Long.MAX_VALUE, false));
                fail("read a file that is not Parquet");
            } catch (IOException expected) {
                // the first attempt loads the classes, the others must leave no file open
                if (attempt == 0) {
                    open = system.getOpenFileDescriptorCount();
                }
            }
        }
        // A descriptor kept by any of attempts 1 to 3 would leave the count above the one taken
        // after attempt 0.
        assertEquals(open, system.getOpenFileDescriptorCount());
    }
}
