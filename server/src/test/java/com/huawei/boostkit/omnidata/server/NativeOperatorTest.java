/*
 * Checks that filters the vector engine accepts, with operator combining enabled, return the same
 * rows as a read made without settings, and that refused filters and column sets still read
 * correctly. A class setup starts one in-process server with combining enabled and writes one
 * 40-row Parquet file whose nulls, NaN, negative zero and non-ASCII strings feed every test. Each
 * test builds a Predicate through predicate, asks OmniOperatorVerifier.checkSupportNative about it
 * and reads it through read, which reconfigures the shared server before each task. Because reads
 * change the shared settings, each check is preceded by an explicit configure call.
 */
package com.huawei.boostkit.omnidata.server;

import static io.prestosql.spi.type.BigintType.BIGINT;
import static io.prestosql.spi.type.BooleanType.BOOLEAN;
import static io.prestosql.spi.type.DateType.DATE;
import static io.prestosql.spi.type.DoubleType.DOUBLE;
import static io.prestosql.spi.type.IntegerType.INTEGER;
import static io.prestosql.spi.type.RealType.REAL;
import static io.prestosql.spi.type.VarcharType.VARCHAR;
import static io.prestosql.sql.analyzer.TypeSignatureProvider.fromTypes;
import static io.prestosql.sql.relational.Expressions.call;
import static io.prestosql.sql.relational.Expressions.constant;
import static io.prestosql.sql.relational.Expressions.field;
import static io.prestosql.sql.relational.Expressions.specialForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.util.OmniOperatorVerifier;

import io.prestosql.metadata.CastType;
import io.prestosql.metadata.FunctionAndTypeManager;
import io.prestosql.spi.function.OperatorType;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.relation.SpecialForm;
import io.prestosql.spi.type.DecimalType;
import io.prestosql.spi.type.Type;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tasks on the vector engine with operator combining on, and their fallback.
 */
public class NativeOperatorTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * Types in channel order; only entry 5, the decimal(10,2) type, is read from this list, while
     * the trailing REAL matches file column f, which COLUMNS leaves out.
     */
    private static final List<Type> TYPES = ImmutableList.of(INTEGER, BIGINT, DOUBLE, VARCHAR, DATE,
            DecimalType.createDecimalType(10, 2), REAL);

    /**
     * The six file columns, by field id 0 to 5, that every predicate reads; f is added only where
     * a test needs it.
     */
    private static final List<Column> COLUMNS = ImmutableList.of(new Column(0, "i", INTEGER, false, null),
            new Column(1, "b", BIGINT, false, null), new Column(2, "p", DOUBLE, false, null),
            new Column(3, "s", VARCHAR, false, null), new Column(4, "d", DATE, false, null),
            new Column(5, "m", TYPES.get(5), false, null));

    /**
     * Set in startServer from the running server's metadata, so operator and predicate can resolve
     * function handles only after that setup.
     */
    private static FunctionAndTypeManager functions;

    private static String path;

    @BeforeClass
    public static void startServer() throws Exception {
        InProcessServer.start("operator.combine.enabled=true");
        functions = ServerContext.getMetadata().getFunctionAndTypeManager();
        // For row i of 40: b, s and m are null where i % 5 == 1 (1, 6, ..., 36), p and d are null
        // where i % 7 == 2 (2, 9, ..., 37); row 3 holds NaN and U+FF01, row 4 holds -0.0 and
        // U+1F600, other rows hold p = 1.25 * i and s = "s" + i, and m is written unscaled, so 125
        // * i reads as 1.25 * i.
        path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "types.parquet"), "message t { optional int32 i;"
                + " optional int64 b; optional double p; optional binary s (UTF8); optional int32 d (DATE);"
                + " optional int64 m (DECIMAL(10,2)); optional float f; }", 40, (i, row) -> {
                    row.append("i", i).append("f", i / 2.0f);
                    if (i % 5 != 1) {
                        row.append("b", i * 1000L).append("s", i == 3 ? "\uFF01" : i == 4 ? "\uD83D\uDE00" : "s" + i)
                                .append("m", i * 125L);
                    }
                    if (i % 7 != 2) {
                        row.append("p", i == 3 ? Double.NaN : i == 4 ? -0.0 : i * 1.25).append("d", 18000 + i);
                    }
                });
    }

    /**
     * The result type is fixed to BOOLEAN, so only comparison operators fit this helper; the
     * function handle is resolved for the two operands' types.
     */
    private static RowExpression operator(OperatorType operator, RowExpression left, RowExpression right) {
        return call(operator.name(), functions.resolveOperatorFunctionHandle(operator,
                fromTypes(left.getType(), right.getType())), BOOLEAN, left, right);
    }

    /**
     * Projects all six columns plus b * 2, so each row read has seven values, and the output types
     * are taken from the projections; a null filter gives a predicate with no filter.
     */
    private static Predicate predicate(List<Column> columns, RowExpression filter) {
        List<RowExpression> projections = ImmutableList.of(field(0, INTEGER), field(1, BIGINT), field(2, DOUBLE),
                field(3, VARCHAR), field(4, DATE), field(5, TYPES.get(5)),
                call(OperatorType.MULTIPLY.name(), functions.resolveOperatorFunctionHandle(OperatorType.MULTIPLY,
                        fromTypes(BIGINT, BIGINT)), BIGINT, field(1, BIGINT), constant(2L, BIGINT)));
        return new Predicate(projections.stream().map(RowExpression::getType).collect(Collectors.toList()), columns,
                Optional.ofNullable(filter), projections, Optional.empty(), OptionalLong.empty());
    }

    /**
     * Settings go to the shared server before the task is sent; the task covers the whole file
     * (start 0, length Long.MAX_VALUE) under the "native" engine name, and its pages are decoded
     * with the predicate's output types.
     */
    private static List<List<Object>> read(Predicate predicate, String... settings) throws Exception {
        InProcessServer.configure(settings);
        return InProcessServer.readAll(new TaskSource(new HdfsParquetDataSource(path, 0, Long.MAX_VALUE, false),
                predicate, 256, "native"), predicate.getTypes());
    }

    @Test
    public void combinedOperatorGivesTheRowsOfTheGeneratedCode() throws Exception {
        // i >= 2 AND (s IS NULL OR p < 40.0)
        RowExpression filter = specialForm(SpecialForm.Form.AND, BOOLEAN,
                operator(OperatorType.GREATER_THAN_OR_EQUAL, field(0, INTEGER), constant(2L, INTEGER)),
                specialForm(SpecialForm.Form.OR, BOOLEAN, specialForm(SpecialForm.Form.IS_NULL, BOOLEAN, field(3, VARCHAR)),
                        operator(OperatorType.LESS_THAN, field(2, DOUBLE), constant(40.0, DOUBLE))));
        // p = 0.0 OR p > 40.0 keeps -0.0 and drops NaN; s > U+FF01 keeps U+1F600, as their UTF-8 bytes compare
        RowExpression signedZeroOrNaN = specialForm(SpecialForm.Form.OR, BOOLEAN,
                operator(OperatorType.EQUAL, field(2, DOUBLE), constant(0.0, DOUBLE)),
                operator(OperatorType.GREATER_THAN, field(2, DOUBLE), constant(40.0, DOUBLE)));
        RowExpression beyondTheBasicPlane = operator(OperatorType.GREATER_THAN, field(3, VARCHAR),
                constant(io.airlift.slice.Slices.utf8Slice("\uFF01"), VARCHAR));
        RowExpression[] filters = {filter, signedZeroOrNaN, beyondTheBasicPlane};
        // Filter 1: rows 2 to 31 with p below 40 number 24 after dropping NaN row 3 and null-p
        // rows 2, 9, 16, 23, 30; null-s rows 16 and 36 add 2, giving 26. Filter 2: rows 0 and 4
        // (0.0 and -0.0) plus 33 to 39 without null-p row 37, giving 8. Filter 3: row 4 only.
        int[] rows = {26, 8, 1};
        for (int i = 0; i < filters.length; i++) {
            Predicate predicate = predicate(COLUMNS, filters[i]);
            // The read without settings is the reference; the verifier is then asked with
            // combining enabled, the setting the second read also passes.
            List<List<Object>> generated = read(predicate);
            InProcessServer.configure("operator.combine.enabled=true");
            assertTrue(OmniOperatorVerifier.checkSupportNative(predicate));
            List<List<Object>> combined = read(predicate, "operator.combine.enabled=true");
            // List equality also compares order, so the combined path must return the same rows in
            // the same order.
            assertEquals(generated, combined);
            assertEquals(rows[i], combined.size());
        }
    }

    @Test
    public void refusedFiltersAndNoFilterFallBackToTheGeneratedCode() throws Exception {
        // CAST(b AS varchar) = '3000' matches row 3 only, where b = 3 * 1000.
        RowExpression castToVarchar = operator(OperatorType.EQUAL, call("CAST",
                functions.lookupCast(CastType.CAST, BIGINT.getTypeSignature(), VARCHAR.getTypeSignature()), VARCHAR,
                field(1, BIGINT)), constant(io.airlift.slice.Slices.utf8Slice("3000"), VARCHAR));
        RowExpression absolute = operator(OperatorType.GREATER_THAN, call("abs",
                functions.lookupFunction("abs", fromTypes(BIGINT)), BIGINT, field(1, BIGINT)), constant(36000L, BIGINT));
        RowExpression small = operator(OperatorType.LESS_THAN, field(0, INTEGER), constant(2L, INTEGER));
        // The six columns plus f as REAL at field id 6; f is listed but not projected, and the
        // test expects the plain filter i < 2 to be refused with it present.
        List<Column> withReal = ImmutableList.<Column>builder().addAll(COLUMNS).add(new Column(6, "f", REAL, false, null))
                .build();
        InProcessServer.configure("operator.combine.enabled=true");
        Predicate[] refused = {predicate(COLUMNS, castToVarchar), predicate(withReal, small), predicate(COLUMNS, absolute),
            predicate(COLUMNS, null)};
        // Expected counts: the cast filter matches row 3; i < 2 matches rows 0 and 1; abs(b) >
        // 36000 matches b = 37000, 38000, 39000; no filter returns all 40 rows.
        int[] rows = {1, 2, 3, 40};
        for (int i = 0; i < refused.length; i++) {
            assertFalse(OmniOperatorVerifier.checkSupportNative(refused[i]));
            // A refused predicate must still return its full row count under the combining
            // setting, so refusal leads to a normal read instead of an error.
            assertEquals(rows[i], read(refused[i], "operator.combine.enabled=true").size());
        }
    }

    @Test
    public void enforceSkipsTheEngineCheck() {
        RowExpression absolute = operator(OperatorType.GREATER_THAN, call("abs",
                functions.lookupFunction("abs", fromTypes(BIGINT)), BIGINT, field(1, BIGINT)), constant(1L, BIGINT));
        // The abs filter refused in the test above; with enforce also set, the verifier is
        // expected to accept it.
        InProcessServer.configure("operator.combine.enabled=true", "operator.combine.enforce=true");
        assertTrue(OmniOperatorVerifier.checkSupportNative(predicate(COLUMNS, absolute)));
    }
}
