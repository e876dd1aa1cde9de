/*
 * Presents a short vector as a fixed-width block of two bytes per position. getShort and
 * writePositionTo return and write the stored shorts. get boxes the value or returns null at a
 * null position. filter narrows a selection by testing each short against a Bloom filter.
 */
package com.huawei.boostkit.omnidata.server.block;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockBuilder;
import io.prestosql.spi.util.BloomFilter;

import nova.hetu.omniruntime.vector.ShortVec;

import org.openjdk.jol.info.ClassLayout;

/**
 * Smallint values over a vector.
 */
public class ShortArrayOmniBlock
        extends AbstractFixedWidthOmniBlock<Short, ShortVec> {
    /**
     * Shallow size of one instance, measured by JOL and passed to the base class as the block's
     * fixed overhead.
     */
    private static final int INSTANCE_SIZE =
            ClassLayout.parseClass(ShortArrayOmniBlock.class).instanceSize();

    public ShortArrayOmniBlock(int positionCount, ShortVec values) {
        super(INSTANCE_SIZE, Short.BYTES, positionCount, values);
    }

    @Override
    protected Block<Short> create(int positionCount, ShortVec vector) {
        return new ShortArrayOmniBlock(positionCount, vector);
    }

    @Override
    public short getShort(int position, int offset) {
        checkOffset(position, offset);
        return values.get(position);
    }

    @Override
    public void writePositionTo(int position, BlockBuilder blockBuilder) {
        checkPosition(position);
        blockBuilder.writeShort(values.get(position));
        // closeEntry completes the short just written, so the builder counts one more position.
        blockBuilder.closeEntry();
    }

    @Override
    public String getEncodingName() {
        return "SHORT_ARRAY";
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
    public Short get(int position) {
        return values.isNull(position) ? null : values.get(position);
    }
}
