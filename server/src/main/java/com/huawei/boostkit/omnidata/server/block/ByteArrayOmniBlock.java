/*
 * Presents a boolean vector as a fixed-width block of one byte per position, where true is the
 * byte 1 and false is the byte 0. getByte, writePositionTo and filter all apply that mapping. get
 * returns the value boxed, or null at a null position.
 */
package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.util.BloomFilter;

import nova.hetu.omniruntime.vector.BooleanVec;

import org.openjdk.jol.info.ClassLayout;

/**
 * Boolean values over a vector, read as the bytes 1 and 0.
 */
public class ByteArrayOmniBlock
        extends AbstractFixedWidthOmniBlock<Boolean, BooleanVec> {
    /**
     * Shallow size of one instance, measured by JOL and passed to the base class as the block's
     * fixed overhead.
     */
    private static final int INSTANCE_SIZE =
            ClassLayout.parseClass(ByteArrayOmniBlock.class).instanceSize();

    public ByteArrayOmniBlock(int positionCount, BooleanVec values) {
        super(INSTANCE_SIZE, Byte.BYTES, positionCount, values);
    }

    @Override
    protected Block<Boolean> create(int positionCount, BooleanVec vector) {
        return new ByteArrayOmniBlock(positionCount, vector);
    }

    @Override
    public byte getByte(int position, int offset) {
        checkOffset(position, offset);
        // The position and offset are checked before the read, and the boolean becomes 1 or 0 to
        // match what writePositionTo writes.
        return (byte) (values.get(position) ? 1 : 0);
    }

    @Override
    public void writePositionTo(int position, BlockBuilder blockBuilder) {
        checkPosition(position);
        blockBuilder.writeByte(values.get(position) ? 1 : 0);
        // closeEntry completes the byte just written, so the builder counts one more position.
        blockBuilder.closeEntry();
    }

    @Override
    public String getEncodingName() {
        return "BYTE_ARRAY";
    }

    /**
     * Narrows an existing selection: a position stays selected only if it already was and its
     * stored value passes the filter.
     */
    @Override
    public boolean[] filter(BloomFilter filter, boolean[] selected) {
        for (int i = 0; i < getPositionCount(); i++) {
            // The Bloom filter sees the same 1 or 0 as getByte. A position that is already
            // deselected is not tested, so selected {false} stays false whatever the value.
            selected[i] = selected[i] && filter.test(values.get(i) ? 1L : 0L);
        }
        return selected;
    }

    @Override
    public Boolean get(int position) {
        return values.isNull(position) ? null : values.get(position);
    }
}
