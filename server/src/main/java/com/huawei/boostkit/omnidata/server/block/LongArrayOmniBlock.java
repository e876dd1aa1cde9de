/*
 * Presents a long vector as a fixed-width block of eight bytes per position, and reads and writes
 * the stored longs unchanged. Reads check the position, and the offset where one is given. get
 * boxes the value or returns null at a null position. filter narrows a caller's selection by
 * testing the raw longs against a Bloom filter.
 */
package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.util.BloomFilter;

import nova.hetu.omniruntime.vector.LongVec;

import org.openjdk.jol.info.ClassLayout;

/**
 * Bigint and short decimal values over a vector.
 */
public class LongArrayOmniBlock
        extends AbstractFixedWidthOmniBlock<Long, LongVec> {
    /**
     * Shallow size of one instance, measured by JOL and passed to the base class as the block's
     * fixed overhead.
     */
    private static final int INSTANCE_SIZE =
            ClassLayout.parseClass(LongArrayOmniBlock.class).instanceSize();

    public LongArrayOmniBlock(int positionCount, LongVec values) {
        super(INSTANCE_SIZE, Long.BYTES, positionCount, values);
    }

    @Override
    protected Block<Long> create(int positionCount, LongVec vector) {
        return new LongArrayOmniBlock(positionCount, vector);
    }

    @Override
    public long getLong(int position, int offset) {
        checkOffset(position, offset);
        return values.get(position);
    }

    @Override
    public void writePositionTo(int position, BlockBuilder blockBuilder) {
        checkPosition(position);
        blockBuilder.writeLong(values.get(position));
        // closeEntry completes the long just written, so the builder counts one more position.
        blockBuilder.closeEntry();
    }

    @Override
    public String getEncodingName() {
        return "LONG_ARRAY";
    }

    /**
     * Narrows an existing selection: a position stays selected only if it already was and its
     * stored value passes the filter.
     */
    @Override
    public boolean[] filter(BloomFilter filter, boolean[] selected) {
        for (int i = 0; i < getPositionCount(); i++) {
            // A position that is already deselected is not tested. For example, selected {true,
            // false} keeps index 1 false whatever its value.
            selected[i] = selected[i] && filter.test(values.get(i));
        }
        return selected;
    }

    @Override
    public Long get(int position) {
        return values.isNull(position) ? null : values.get(position);
    }
}
