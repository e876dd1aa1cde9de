/*
 * Converts between the engine's pages and types and the vector engine's batches and types.
 * toDataType maps an engine type by its signature's base name, and createVector allocates a
 * matching empty vector. toVector and buildVecBatch then copy block values into those vectors
 * position by position, recursing into row types through container vectors. merge appends
 * vector-backed pages into an existing batch, toBlocks and buildRowOmniBlock wrap vectors back as
 * blocks, and transferToOnHeapPage re-encodes a page so it no longer rests on vectors.
 * buildVecBatch and merge free the pages they read, and the vectors they return are left to the
 * caller.
 */
package com.huawei.boostkit.omnidata.util;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.exception.OmniDataUnsupportedException;
import com.huawei.boostkit.omnidata.serialize.OmniDataBlockEncodingSerde;
import com.huawei.boostkit.omnidata.server.block.RowOmniBlock;
import com.huawei.boostkit.omnidata.server.operator.filterandproject.OmniPageProcessor;

import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.Slice;
import io.hetu.core.transport.block.BlockSerdeUtil;
import io.prestosql.spi.Page;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.ColumnarRow;
import io.prestosql.spi.type.CharType;
import io.prestosql.spi.type.DecimalType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.VarcharType;

import java.util.List;
import java.util.stream.IntStream;

import nova.hetu.omniruntime.type.DataType;
import nova.hetu.omniruntime.type.DataType.DataTypeId;
import nova.hetu.omniruntime.vector.BooleanVec;
import nova.hetu.omniruntime.vector.ContainerVec;
import nova.hetu.omniruntime.vector.Decimal128Vec;
import nova.hetu.omniruntime.vector.DoubleVec;
import nova.hetu.omniruntime.vector.IntVec;
import nova.hetu.omniruntime.vector.LongVec;
import nova.hetu.omniruntime.vector.ShortVec;
import nova.hetu.omniruntime.vector.VarcharVec;
import nova.hetu.omniruntime.vector.Vec;
import nova.hetu.omniruntime.vector.VecBatch;

/**
 * Conversions between the engine's pages and types and the vector engine's batches and types.
 */
public final class OperatorUtils {
    /**
     * A single serde instance used for both the write and the read in every transferToOnHeapPage
     * call.
     */
    private static final OmniDataBlockEncodingSerde BLOCK_SERDE = new OmniDataBlockEncodingSerde();

    private OperatorUtils() {
    }

    /**
     * The vector type of an engine type: integer and date are 32-bit, a decimal of up to 18
     * digits 64-bit and a longer one 128-bit, varbinary is a varchar.
     */
    public static DataType toDataType(Type type) {
        // The base name drops type parameters, so varchar(10) and plain varchar both reach the
        // "varchar" case, and lengths, precision and scale are read from the Type object itself.
        String base = type.getTypeSignature().getBase();
        switch (base) {
            case "integer":
                return new DataType(DataTypeId.OMNI_INT);
            case "date":
                return new DataType(DataTypeId.OMNI_DATE32);
            case "bigint":
                return new DataType(DataTypeId.OMNI_LONG);
            case "smallint":
                return new DataType(DataTypeId.OMNI_SHORT);
            case "double":
                return new DataType(DataTypeId.OMNI_DOUBLE);
            case "boolean":
                return new DataType(DataTypeId.OMNI_BOOLEAN);
            case "varchar":
            case "varbinary":
                // Example: varchar(10) gives width 10, while an unbounded varchar, or varbinary
                // (not a VarcharType), gives Integer.MAX_VALUE; the third argument is 0.
                return new DataType(DataTypeId.OMNI_VARCHAR, type instanceof VarcharType
                        && !((VarcharType) type).isUnbounded() ? ((VarcharType) type).getBoundedLength() : Integer.MAX_VALUE, 0);
            case "char":
                return new DataType(DataTypeId.OMNI_CHAR, ((CharType) type).getLength(), 0);
            case "decimal":
                // Example: decimal(10,2) becomes DECIMAL64 with precision 10 and scale 2;
                // decimal(20,4) becomes DECIMAL128 with precision 20 and scale 4.
                DecimalType decimalType = (DecimalType) type;
                return new DataType(decimalType.isShort() ? DataTypeId.OMNI_DECIMAL64 : DataTypeId.OMNI_DECIMAL128,
                        decimalType.getPrecision(), decimalType.getScale());
            case "row":
                // Field types go through toDataType recursively, so one unsupported field anywhere
                // inside a row makes the whole row type fail.
                return new DataType(DataTypeId.OMNI_CONTAINER, toDataTypes(type.getTypeParameters()));
            default:
                // Every other base name ends here, for example real, timestamp, array or map.
                throw new OmniDataUnsupportedException("Unsupported type for vectors: " + type);
        }
    }

    public static DataType[] toDataTypes(List<Type> types) {
        return types.stream().map(OperatorUtils::toDataType).toArray(DataType[]::new);
    }

    /**
     * One empty vector per type, each with rowCount positions.
     */
    public static Vec[] createBlankVectors(DataType[] types, int rowCount) {
        Vec[] vecs = new Vec[types.length];
        for (int i = 0; i < types.length; i++) {
            vecs[i] = createVector(types[i], rowCount);
        }
        return vecs;
    }

    /**
     * Each vector kind is chosen from the data type id: DATE32 shares IntVec and DECIMAL64 shares
     * LongVec, since toVector fills all of these from getLong. The default branch takes
     * OMNI_VARCHAR, OMNI_CHAR and any id not listed.
     */
    private static Vec createVector(DataType type, int rowCount) {
        switch (type.getId()) {
            case OMNI_INT:
            case OMNI_DATE32:
                return new IntVec(rowCount);
            case OMNI_LONG:
            case OMNI_DECIMAL64:
                return new LongVec(rowCount);
            case OMNI_SHORT:
                return new ShortVec(rowCount);
            case OMNI_DOUBLE:
                return new DoubleVec(rowCount);
            case OMNI_BOOLEAN:
                return new BooleanVec(rowCount);
            case OMNI_DECIMAL128:
                return new Decimal128Vec(rowCount);
            case OMNI_CONTAINER:
                // Field vectors are created blank with the same row count; toVector later closes
                // them and puts filled ones in their place.
                return new ContainerVec(rowCount, createBlankVectors(type.getFieldTypes(), rowCount));
            default:
                return new VarcharVec(rowCount);
        }
    }

    /**
     * A batch holding the page's columns, of the types the processor's filter reads. Lazy blocks
     * are loaded, and the page is released once copied.
     */
    public static VecBatch buildVecBatch(Page page, OmniPageProcessor pageProcessor) {
        // Column types are the filter's input types, indexed by channel, so the page may have no
        // more channels than the filter lists; a processor without a filter throws
        // OmniDataUnsupportedException.
        List<Type> types = pageProcessor.getFilterOperator()
                .orElseThrow(() -> new OmniDataUnsupportedException("No column types without a filter"))
                .getFilterConfig().getInputTypes();
        // An identity mapping 0..n-1, because the whole page is copied; toVector takes a mapping
        // so that row fields can reuse it with remapped positions.
        int[] positions = IntStream.range(0, page.getPositionCount()).toArray();
        Vec[] vecs = new Vec[page.getChannelCount()];
        for (int channel = 0; channel < vecs.length; channel++) {
            Type type = types.get(channel);
            // getLoadedBlock makes any lazy block read its data before values are copied.
            vecs[channel] = toVector(page.getBlock(channel).getLoadedBlock(), type, toDataType(type), positions);
        }
        // Freed only after every channel has been copied into vectors, which now hold their own
        // copies of the values.
        BlockUtils.freePage(page);
        return new VecBatch(vecs, positions.length);
    }

    /**
     * A vector with, at each row i, the block's value at positions[i]; a position of -1 is null.
     */
    private static Vec toVector(Block block, Type type, DataType dataType, int[] positions) {
        Vec vec = createVector(dataType, positions.length);
        if (vec instanceof ContainerVec) {
            // The field blocks of a columnar row hold the non-null rows only.
            ColumnarRow row = ColumnarRow.toColumnarRow(block);
            // Maps each row position to its index among the non-null rows, or to -1; for example
            // nulls at [F,T,F,F] give [0,-1,1,2].
            int[] nonNullIndex = new int[block.getPositionCount()];
            for (int position = 0, next = 0; position < nonNullIndex.length; position++) {
                nonNullIndex[position] = row.isNull(position) ? -1 : next++;
            }
            int[] fieldPositions = new int[positions.length];
            for (int i = 0; i < positions.length; i++) {
                // Continuing the example, positions [0,1,3] become field positions [0,-1,2]; a
                // null row or a -1 position maps to -1, so that row's fields are set null.
                fieldPositions[i] = positions[i] < 0 ? -1 : nonNullIndex[positions[i]];
            }
            Vec[] fields = ((ContainerVec) vec).getFieldVecs();
            for (int field = 0; field < fields.length; field++) {
                // The blank field vector made by createVector is closed before it is replaced, so
                // its memory is released.
                fields[field].close();
                fields[field] = toVector(row.getField(field), type.getTypeParameters().get(field),
                        dataType.getFieldTypes()[field], fieldPositions);
            }
        }
        // For a row block this loop only needs to mark the null rows, because the field vectors
        // were filled just above.
        for (int i = 0; i < positions.length; i++) {
            int position = positions[i];
            // The position < 0 test comes first, so block.isNull is never called with -1. Below
            // it, integer and date values are narrowed to int and smallint values to short from
            // the long that getLong returns. A 128-bit decimal is read as two longs at byte
            // offsets 0 and Long.BYTES. Char and varchar values are copied as their slice bytes.
            if (position < 0 || block.isNull(position)) {
                vec.setNull(i);
            } else if (vec instanceof IntVec) {
                ((IntVec) vec).set(i, (int) type.getLong(block, position));
            } else if (vec instanceof LongVec) {
                ((LongVec) vec).set(i, type.getLong(block, position));
            } else if (vec instanceof ShortVec) {
                ((ShortVec) vec).set(i, (short) type.getLong(block, position));
            } else if (vec instanceof DoubleVec) {
                ((DoubleVec) vec).set(i, type.getDouble(block, position));
            } else if (vec instanceof BooleanVec) {
                ((BooleanVec) vec).set(i, type.getBoolean(block, position));
            } else if (vec instanceof Decimal128Vec) {
                ((Decimal128Vec) vec).set(i, new long[]{block.getLong(position, 0), block.getLong(position, Long.BYTES)});
            } else if (vec instanceof VarcharVec) {
                ((VarcharVec) vec).set(i, type.getSlice(block, position).getBytes());
            }
        }
        return vec;
    }

    /**
     * Copies the rows of the pages, in order, into the batch's vectors, and releases the pages.
     */
    @SuppressWarnings("unchecked")
    public static void merge(VecBatch batch, List<Page> pages) {
        // The batch's vectors must already hold at least the total row count of all the pages;
        // offset is where each page's rows begin, so pages of 3 and 5 rows fill rows 0-2 and then
        // 3-7.
        Vec[] vecs = batch.getVectors();
        int offset = 0;
        for (Page page : pages) {
            for (int channel = 0; channel < vecs.length; channel++) {
                // Only vector-backed blocks work here: for any other block, the cast of getValues
                // throws ClassCastException.
                Vec source = (Vec) page.getBlock(channel).getValues();
                for (int position = 0; position < page.getPositionCount(); position++) {
                    vecs[channel].setFrom(source, position, offset + position);
                }
            }
            offset += page.getPositionCount();
            // Each page is freed right after its rows are copied, before the next page is read.
            BlockUtils.freePage(page);
        }
    }

    /**
     * Blocks over the vectors, as a page of the vector engine's output holds them.
     */
    public static Block[] toBlocks(Vec[] vecs, int rowCount) {
        // Wraps the vectors in a one-batch iterator so that VecBatchToPageIterator converts them,
        // then takes the blocks of the single page it yields.
        return new VecBatchToPageIterator(ImmutableList.of(new VecBatch(vecs, rowCount)).iterator()).next().getBlocks();
    }

    public static Block buildRowOmniBlock(ContainerVec vec) {
        // The row block keeps the container vector together with blocks built over its field
        // vectors, using the container's size as the row count.
        return new RowOmniBlock<>(vec.getSize(), vec, toBlocks(vec.getFieldVecs(), vec.getSize()));
    }

    /**
     * A copy of the page in the engine's own blocks, which stays valid once the vectors are freed.
     */
    public static Page transferToOnHeapPage(Page page) {
        Block[] blocks = new Block[page.getChannelCount()];
        for (int channel = 0; channel < blocks.length; channel++) {
            // The buffer starts at the block's size plus eight bytes; DynamicSliceOutput grows if
            // the encoding needs more.
            DynamicSliceOutput output = new DynamicSliceOutput((int) page.getBlock(channel).getSizeInBytes() + Long.BYTES);
            BlockSerdeUtil.writeBlock(BLOCK_SERDE, output, page.getBlock(channel));
            Slice slice = output.slice();
            // Decoding from the slice builds new blocks from the encoded bytes rather than from
            // the page's vectors.
            blocks[channel] = BlockSerdeUtil.readBlock(BLOCK_SERDE, slice);
        }
        return new Page(page.getPositionCount(), blocks);
    }
}
