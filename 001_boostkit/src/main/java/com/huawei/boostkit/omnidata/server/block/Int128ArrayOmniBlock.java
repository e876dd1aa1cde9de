package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.block.BlockUtil;

import java.util.function.BiConsumer;
import java.util.function.Function;

import nova.hetu.omniruntime.vector.Decimal128Vec;

import org.openjdk.jol.info.ClassLayout;

public class Int128ArrayOmniBlock
        implements Block<long[]> {
    private static final int INSTANCE_SIZE =
            ClassLayout.parseClass(Int128ArrayOmniBlock.class).instanceSize();

    private final int positionCount;
    private final Decimal128Vec values;
    private final long sizeInBytes;
    private final long retainedSizeInBytes;

    /**
     * Set only by the constructors, so it is a "may" flag: in the array constructor any non-null
     * nulls array sets it, even one with no null entries.
     */
    private boolean hasNull;

    public Int128ArrayOmniBlock(int positionCount, Decimal128Vec values) {
        this.positionCount = positionCount;
        this.values = values;
        // Each position is counted as its value bytes plus 1 null-flag byte.
        sizeInBytes = (Long.BYTES * 2 + Byte.BYTES) * (long) positionCount;
        retainedSizeInBytes = INSTANCE_SIZE + this.values.getCapacityInBytes();
        hasNull = values.hasNull();
    }

    public Int128ArrayOmniBlock(int arrayOffset, int positionCount, byte[] nulls, long[] valueArray) {
        if (arrayOffset < 0) {
            throw new IllegalArgumentException("arrayOffset is negative");
        }
        if (positionCount < 0) {
            throw new IllegalArgumentException("positionCount is negative");
        }
        this.positionCount = positionCount;

        if (valueArray.length - arrayOffset * 2 < positionCount * 2) {
            throw new IllegalArgumentException("values length is less than positionCount");
        }

        // The new vector holds exactly positionCount entries; source entries start at arrayOffset
        // and land from index 0.
        values = new Decimal128Vec(positionCount);
        for (int i = 0; i < positionCount; i++) {
            values.set(i, new long[]{valueArray[(arrayOffset + i) * 2], valueArray[(arrayOffset + i) * 2 + 1]});
        }

        if (nulls != null && nulls.length - arrayOffset < positionCount) {
            throw new IllegalArgumentException("isNull length is less than positionCount");
        }
        // With a null nulls array no null flags are written and hasNull stays false.
        if (nulls != null) {
            values.setNulls(0, nulls, arrayOffset, positionCount);
            hasNull = true;
        }

        sizeInBytes = (Long.BYTES * 2 + Byte.BYTES) * (long) positionCount;
        retainedSizeInBytes = INSTANCE_SIZE + values.getCapacityInBytes();
    }

    @Override
    public Object getValues() {
        return values;
    }

    @Override
    public long getRetainedSizeInBytes() {
        return retainedSizeInBytes;
    }

    public void setClosable(boolean closable) {
        values.setClosable(closable);
    }

    @Override
    public long getRegionSizeInBytes(int positionOffset, int length) {
        // The result depends only on length, never on positionOffset.
        return (Long.BYTES * 2 + Byte.BYTES) * (long) length;
    }

    @Override
    public long getSizeInBytes() {
        return sizeInBytes;
    }

    @Override
    public long getPositionsSizeInBytes(boolean[] used) {
        return (Long.BYTES * 2 + Byte.BYTES) * (long) BlockUtil.countUsedPositions(used);
    }

    @Override
    public int getPositionCount() {
        return positionCount;
    }

    @Override
    public long getEstimatedDataSizeForStats(int position) {
        return isNull(position) ? 0 : Long.BYTES * 2;
    }

    public void retainedBytesForEachPart(BiConsumer<Object, Long> consumer) {
        // Reports the vector's full capacity, then this object's own header size.
        consumer.accept(values, (long) values.getCapacityInBytes());
        consumer.accept(this, (long) INSTANCE_SIZE);
    }

    @Override
    public long getLong(int position, int offset) {
        checkPosition(position);
        // Each position holds two longs, at offsets 0 and 8.
        if (offset != 0 && offset != Long.BYTES) {
            throw new IllegalArgumentException("offset must be 0 or 8");
        }
        return values.get(position)[offset / Long.BYTES];
    }

    @Override
    public void close() {
        values.close();
    }

    @Override
    public boolean isExtensionBlock() {
        return true;
    }

    public boolean mayHaveNull() {
        return this.hasNull;
    }

    @Override
    public boolean isNull(int position) {
        checkPosition(position);
        return values.isNull(position);
    }

    @Override
    public void writePositionTo(int position, BlockBuilder blockBuilder) {
        checkPosition(position);
        blockBuilder.writeLong(values.get(position)[0]);
        blockBuilder.writeLong(values.get(position)[1]);
        blockBuilder.closeEntry();
    }

    @Override
    public Block getSingleValueBlock(int position) {
        checkPosition(position);
        return new Int128ArrayOmniBlock(
                0,
                1,
                isNull(position) ? new byte[]{1} : null,
                values.get(position));
    }

    @Override
    public Block copyPositions(int[] positions, int offset, int length) {
        BlockUtil.checkArrayRange(positions, offset, length);
        Decimal128Vec copyVec = values.copyPositions(positions, offset, length);
        return new Int128ArrayOmniBlock(length, copyVec);
    }

    @Override
    public Block getRegion(int positionOffset, int length) {
        BlockUtil.checkValidRegion(getPositionCount(), positionOffset, length);
        Decimal128Vec regionVec = values.slice(positionOffset, length);
        return new Int128ArrayOmniBlock(length, regionVec);
    }

    public Block copyRegion(int positionOffset, int length) {
        BlockUtil.checkValidRegion(getPositionCount(), positionOffset, length);
        Decimal128Vec copyVec = values.slice(positionOffset, length);
        // The vector of this block is closed once the slice is taken, so this block must not be
        // read after copyRegion.
        values.close();
        return new Int128ArrayOmniBlock(length, copyVec);
    }

    public String getEncodingName() {
        return "INT128_ARRAY";
    }

    private void checkPosition(int position) {
        if (position < 0 || position >= getPositionCount()) {
            throw new IllegalArgumentException("position is not valid");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Int128ArrayOmniBlock{");
        sb.append("positionCount=").append(getPositionCount());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Tests only the positions listed in outputs[0..size). Null entries are tested as null.
     * Matching positions are packed from the front of ids, which needs room for size entries.
     * Returns how many matched.
     */
    public int filter(int[] outputs, int size, int[] ids, Function<Object, Boolean> test) {
        int index = 0;
        for (int i = 0; i < size; i++) {
            if (values.isNull(outputs[i])) {
                if (test.apply(null)) {
                    ids[index++] = outputs[i];
                }
            } else if (test.apply(values.get(outputs[i]))) {
                ids[index++] = outputs[i];
            }
        }
        return index;
    }

    @Override
    public long[] get(int i) {
        // Unlike getInt, this does not range-check i.
        if (values.isNull(i)) {
            return null;
        } else {
            return values.get(i);
        }
    }
}
